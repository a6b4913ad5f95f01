// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.util.indexing

import com.intellij.openapi.vfs.VirtualFile
import java.security.MessageDigest

interface IndexedFile {
  val file: VirtualFile
}

/**
 * A file handed to indexing. The stand-in host builds no content index, so the content supplier is
 * never called.
 */
class FileContentImpl private constructor(override val file: VirtualFile) : IndexedFile {
  companion object {
    fun createByContent(file: VirtualFile, contentSupplier: () -> ByteArray): FileContentImpl = FileContentImpl(file)
  }
}

object IndexedHashesSupport {
  const val HASH_SIZE_IN_BYTES: Int = 20

  /**
   * SHA-1 over the content hash; the stand-in host models no file types.
   */
  fun calculateIndexedHash(indexedFile: IndexedFile, contentHash: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-1").digest(contentHash)
}
