/*
 * Derives a content hash for an indexed file from its Git blob hash. Subclasses decide how the
 * blob set is found, while computeHash filters the files and combines the result with the content
 * through IndexedHashesSupport.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport

abstract class SharedIndexHashProviderBase : SharedIndexContentHashProvider {
  final override val info: SharedIndexContentHash = SharedIndexGitBackedHash

  /**
   * Applies action to the blob set for file; a null result makes computeHash return null.
   */
  internal abstract fun <Y> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y): Y?

  final override fun computeHash(content: IndexedFile): ByteArray? {
    val file = content.file
    // Invalid files, directories and non-local files never get a Git-based hash.
    if (!file.isValid || file.isDirectory || file.fileSystem !is LocalFileSystem) {
      return null
    }

    val gitHash = computeGitHash(file, GitBlobSet::find) ?: return null
    return IndexedHashesSupport.calculateIndexedHash(content, gitHash)
  }
}
