package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.vfs.VirtualFile

/**
 * Answers from the Git blob hashes resolved for an export.
 */
internal class SharedIndexGitBackedHashProviderForExporter(private val blobs: GitBlobSet) : SharedIndexHashProviderBase() {
  /**
   * Every file goes to action with the same blob set resolved for the export.
   */
  override fun <Y> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y): Y? = action(blobs, file)
}
