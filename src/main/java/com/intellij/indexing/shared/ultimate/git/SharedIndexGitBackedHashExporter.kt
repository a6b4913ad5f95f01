/*
 * Creates the Git-backed content hash provider used when exporting shared indexes. It first asks
 * the project's GitHashesProjectService whether it is valid, then counts the project's local
 * files. It returns null when the service is not valid, when the count is not above a registry
 * minimum, or when hash resolution yields nothing. Otherwise it wraps the resolved blobs in
 * SharedIndexGitBackedHashProviderForExporter, with the progress indicator's state saved and then
 * restored.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporter
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporterContext
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem

internal class SharedIndexGitBackedHashExporter : SharedIndexContentHashExporter {
  override val info: SharedIndexContentHash = SharedIndexGitBackedHash

  override fun createHashProvider(
    context: SharedIndexContentHashExporterContext,
    indicator: ProgressIndicator,
  ): SharedIndexContentHashProvider? {
    val service = context.project.service<GitHashesProjectService>()
    if (!service.isValid()) {
      LOG.info("No git root found for " + context.project)
      return null
    }

    // Only files on the local file system are counted; a count equal to the minimum is also
    // rejected, so with minFiles 100, exactly 100 local files returns null.
    val files = context.allFiles.filter { it.fileSystem is LocalFileSystem }.size
    if (files <= Registry.intValue("shared.index.git.hashes.minFiles")) {
      LOG.info("Too few ($files) local files. It makes no sense for Git Hashes")
      return null
    }

    // The indeterminate flag is saved on its own and set back in finally, just before popState, so
    // the caller sees its original value again.
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.text = SharedIndexesBundle.message("progress.text.resolving.recent.git.hashes")
      // A null resolution aborts without a provider, but finally still restores the indicator.
      val blobs = service.resolveGitHashes(indicator) ?: return null
      return SharedIndexGitBackedHashProviderForExporter(blobs)
    }
    finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }

  companion object {
    /**
     * Obtained through a getter, so the logger is looked up on each access.
     */
    private val LOG: Logger
      get() = logger<SharedIndexGitBackedHashExporter>()
  }
}
