/*
 * Lists recent commit hashes of the project's Git root, or returns an empty list when the registry
 * flag is off or no root is found. The indicator's state is pushed and switched to indeterminate
 * with a message during git log, then restored.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexRecentCommits
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

private class GitProjectRecentCommits : ProjectSharedIndexRecentCommits {
  override fun listRecentCommits(project: Project, indicator: ProgressIndicator): List<String> {
    if (!Registry.`is`("shared.index.project.git.commits")) return emptyList()
    val gitDir = project.resolveProjectGitRoot() ?: return emptyList()
    // The indeterminate flag is captured before pushState and set back explicitly in finally,
    // before popState.
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.isIndeterminate = true
      indicator.text = SharedIndexesBundle.message("progress.text.resolving.recent.git.commits")
      return ProjectGitHelper.logRecentCommits(project, gitDir)
    }
    finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }
}
