/*
 * Application service that keeps one hash wrapper per Git root and routes hash requests to them.
 * Registration ignores invalid services and services without a root; the registered service also
 * acts as the wrapper's driver. When a lifetime is disposed its wrapper is dropped, but only if it
 * is still the one mapped to that root. computeGitHash asks each wrapper in turn and returns the
 * first non-null result.
 */
package com.intellij.indexing.shared.git

import com.intellij.indexing.shared.ultimate.git.GitBlobSet
import com.intellij.indexing.shared.ultimate.git.GitHashesProjectService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

@Service
internal class SharedGitHashesService {
  private val providers = ConcurrentHashMap<VirtualFile, GitHashesProjectServiceWrapper>()

  fun registerService(service: GitHashesProjectService, lifetime: Disposable) {
    if (!service.isValid()) {
      return
    }
    val rootFile = service.getGitRootFile() ?: return

    val wrapper = GitHashesProjectServiceWrapper(rootFile, service, lifetime)

    // A later registration for the same root replaces the earlier wrapper.
    providers[rootFile] = wrapper
    Disposer.register(lifetime) {
      // The two-argument remove leaves a newer wrapper for this root in place.
      providers.remove(rootFile, wrapper)
    }
  }

  fun <Y> computeGitHash(file: VirtualFile, force: Boolean = false, action: (GitBlobSet, VirtualFile) -> Y): Y? {
    for (provider in providers.values) {
      // A wrapper returns null for files outside its root and while hashes are pending, so the
      // search moves on to the next wrapper.
      val hash = provider.computeGitHash(file, force, action)
      // found provider and computed git hash
      if (hash != null) return hash
    }

    // did not find provider
    return null
  }
}
