/*
 * A project-level service that registers itself with the application-level
 * `SharedGitHashesService`, but only when a Git root was found for the project.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.git.SharedGitHashesService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * A package-wide logger that reports under the `GitHashesServiceBase` category.
 */
internal val LOG = Logger.getInstance(GitHashesServiceBase::class.java)

@Service(Service.Level.PROJECT)
internal class GitHashesProjectService(project: Project): GitHashesServiceBase(project) {
  init {
    // `gitRoot` comes from the base class; without it, the service is created but never
    // registered.
    if (gitRoot != null) {
      val service = ApplicationManager.getApplication().getService(SharedGitHashesService::class.java)
                    ?: throw RuntimeException("Cannot find service ${SharedGitHashesService::class.java.name} (classloader=${SharedGitHashesService::class.java.classLoader}, client=${ClientId.currentOrNull})")
      service.registerService(this, this)
    }
  }
}
