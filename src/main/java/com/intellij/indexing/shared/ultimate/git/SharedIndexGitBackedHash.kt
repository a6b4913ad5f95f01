/*
 * Declares a content-hash provider with id "git" and version "2". Its hash length equals the
 * indexed hash size, it is not content based, and its performance rank is 400.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.util.indexing.IndexedHashesSupport

object SharedIndexGitBackedHash : SharedIndexContentHash {
  override val providerId: String = "git"

  override val version: String = "2"

  override val hashLength: Int = IndexedHashesSupport.HASH_SIZE_IN_BYTES


  override val contentBased: Boolean = false

  override val performanceRank: Double = 400.0
}
