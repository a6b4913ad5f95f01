/*
 * Supplies Git blob hashes at runtime by passing each lookup to the application-level
 * SharedGitHashesService. The base class filters the files and turns the found blob hash into an
 * indexed hash.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.git.SharedGitHashesService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile

class SharedIndexGitBackedHashProvider : SharedIndexHashProviderBase() {
  /**
   * Resolved once, at construction; if the service is missing, the exception message names its
   * class loader and the current client id.
   */
  private val service: SharedGitHashesService = ApplicationManager.getApplication().getService(SharedGitHashesService::class.java) ?: run {
    throw RuntimeException("Cannot find service ${SharedGitHashesService::class.java.name} (classloader=${SharedGitHashesService::class.java.classLoader}, client=${ClientId.currentOrNull})")
  }

  override fun <Y> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y): Y? {
    return service.computeGitHash(file, action = action)
  }
}
