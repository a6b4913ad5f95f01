/*
 * A map key that identifies a file by the interned ids of its parent directories plus its own
 * name.
 */
package com.intellij.indexing.shared.ultimate.git

import java.util.Arrays

internal class GitBlobKey(val parentNames: IntArray, val filename: String) {
  /**
   * The hash is computed once and cached, because the arrays make it costly to rebuild on every
   * lookup.
   */
  private val hash: Int = Arrays.hashCode(parentNames) + 31 * filename.hashCode()

  override fun hashCode(): Int = hash

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GitBlobKey) return false

    // Compares the cached hashes first as a cheap early exit before the string and array
    // comparisons.
    if (hash != other.hash) return false
    if (filename != other.filename) return false
    if (!parentNames.contentEquals(other.parentNames)) return false

    return true
  }

  override fun toString(): String {
    return "Key(filename='$filename')"
  }
}
