package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.project.Project
import git4idea.repo.GitRepositoryManager
import java.nio.file.Path

/**
 * The root of the Git working tree that holds the project's base directory, or null when there is none.
 */
fun Project.resolveProjectGitRoot(): Path? {
  val basePath = basePath?.let { Path.of(it) } ?: return null
  // Whole path names compare, so /a/bc is not under /a/b; first match wins.
  return GitRepositoryManager.getInstance(this).repositories.map { it.root.toNioPath() }.firstOrNull { basePath.startsWith(it) }
}
