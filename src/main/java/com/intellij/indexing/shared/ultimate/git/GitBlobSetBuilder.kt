/*
 * Collects relative paths and their hash bytes into a `GitBlobSet` for one Git root, storing each
 * parent directory name as an id.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.vfs.VirtualFile

/**
 * Builds the mapping of file names to hashes.
 */
internal class GitBlobSetBuilder(private val gitRootFile: VirtualFile) {
  private val intern = StringEnumerator()
  private val items = HashMap<GitBlobKey, ByteArray>()

  fun add(relPath: String, hashBytes: ByteArray): GitBlobSetBuilder {
    // Accepts both slash kinds, so "a\\b/F.kt" and "a/b/F.kt" produce the same key.
    val pathElements = relPath.split("/", "\\")
    val parentIds = pathElements.dropLast(1).map { intern.enum(it) }
    // Adding the same path again replaces its earlier hash.
    items[GitBlobKey(parentIds.toIntArray(), pathElements.last())] = hashBytes
    return this
  }

  fun build(): GitBlobSet {
    return GitBlobSet(gitRootFile, intern.complete(), items)
  }
}
