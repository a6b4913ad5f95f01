/*
 * An immutable map from files under a root to their hash bytes. Keys store directory names as ids
 * from `namesMap`. Lookups turn a `VirtualFile` or a slash-separated relative path into a
 * `GitBlobKey` and return null as soon as a directory name has no id. The `withIgnoredItems`
 * overloads build a filtered copy and leave the receiver unchanged.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.vfs.VirtualFile

internal class GitBlobSet(private val root: VirtualFile, private val namesMap: Map<String, Int>, private val items: Map<GitBlobKey, ByteArray>) {
  val isEmpty: Boolean
    get() = items.isEmpty()

  override fun toString(): String {
    return "GitBlobSet(root=$root, items=${items.size})"
  }

  /**
   * The distinct `JvmName`s are needed because the three overloads erase to the same JVM
   * signature.
   */
  @JvmName("withIgnoredItems-VirtualFiles")
  fun withIgnoredItems(files: Collection<VirtualFile>): GitBlobSet {
    if (isEmpty) return this
    if (files.isEmpty()) return this
    val mappedFiles: Set<GitBlobKey> = mapFilesToExistingKeys(files)
    return withIgnoredItems(mappedFiles)
  }

  @JvmName("withIgnoredItems-GitBlobKey")
  fun withIgnoredItems(namesToRemove: Set<GitBlobKey>): GitBlobSet {
    if (isEmpty) return this
    if (namesToRemove.isEmpty()) return this
    val copy: MutableMap<GitBlobKey, ByteArray> = HashMap(items.size)
    for (entry in items) {
      if (!namesToRemove.contains(entry.key)) {
        copy[entry.key] = entry.value
      }
    }
    if (copy.isEmpty()) {
      return removeAll()
    }
    // When nothing was removed, the original instance is returned, so no new set is built.
    if (copy.size == items.size) return this
    return GitBlobSet(root, namesMap, copy)
  }

  private fun removeAll(): GitBlobSet {
    // The names map is dropped too, so every later lookup on the result returns null.
    return GitBlobSet(root, emptyMap(), emptyMap())
  }

  @JvmName("withIgnoredItems-Strings")
  fun withIgnoredItems(relNames: Collection<String>): GitBlobSet {
    if (isEmpty) return this
    if (relNames.isEmpty()) return this
    val mappedNames = relNames.mapNotNullTo(HashSet()) { fileToKey(it) }
    return withIgnoredItems(mappedNames)
  }

  fun find(file: VirtualFile): ByteArray? {
    val key = fileToKey(file) ?: return null
    return items[key]
  }

  /**
   * Files outside the root, files with unknown directory names, and files with no entry are all
   * dropped; duplicates collapse in the set.
   */
  fun mapFilesToExistingKeys(files: Collection<VirtualFile>): Set<GitBlobKey> {
    return files.mapNotNullTo(HashSet()) { file ->
      fileToKey(file)?.takeIf(items::containsKey)
    }
  }

  private fun fileToKey(relName: String): GitBlobKey? {
    // Example: "a/b/F.kt" gives ids [id(a), id(b)] and name "F.kt"; a bare "F.kt" gives an empty
    // id array.
    val elements = relName.split("/")
    val name = elements.last()
    val ids = IntArray(elements.size - 1)
    for (i in 0 until elements.size - 1) {
      val id = namesMap[elements[i]] ?: return null
      ids[i] = id
    }
    return GitBlobKey(ids, name)
  }

  private fun fileToKey(file: VirtualFile): GitBlobKey? {
    val name = file.name
    val parent = file.parent ?: return null
    // parent names are collected from the file up to the root, then reversed
    val invertedIds = ArrayList<Int>()
    var dir = parent
    // The walk stops at `root` by equality; reaching a null parent first means the file is outside
    // the root.
    while (dir != root) {
      val id = namesMap[dir.name] ?: return null
      invertedIds.add(id)
      dir = dir.parent ?: return null
    }
    val ids = invertedIds.toIntArray()
    ids.reverse()
    return GitBlobKey(ids, name)
  }
}
