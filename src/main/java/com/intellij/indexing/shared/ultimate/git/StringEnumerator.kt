package com.intellij.indexing.shared.ultimate.git

internal class StringEnumerator(hash: Map<String, Int> = emptyMap()) {
  private val hash: HashMap<String, Int> = HashMap(hash)

  @Suppress("unused")
  fun enum(key: String): Int {
    return hash[key] ?: run {
      // Ids start at 1 and grow with the map size, assuming the seed map uses ids 1..n.
      val newId = hash.size + 1
      hash[key] = newId
      newId
    }
  }

  fun complete(): Map<String, Int> {
    return HashMap(hash)
  }
}
