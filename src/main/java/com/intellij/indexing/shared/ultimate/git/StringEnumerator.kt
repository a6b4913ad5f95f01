/*
 * Gives each distinct string a sequential integer id, continuing from any ids seeded at
 * construction, and can export a copy.
 */
package com.intellij.indexing.shared.ultimate.git

internal class StringEnumerator(ids: Map<String, Int> = emptyMap()) {
  private val ids: HashMap<String, Int> = HashMap(ids)

  fun enum(key: String): Int {
    return ids[key] ?: run {
      // A new id is size + 1, so in an empty enumerator the first key gets 1.
      val newId = ids.size + 1
      ids[key] = newId
      newId
    }
  }

  fun complete(): Map<String, Int> {
    return HashMap(ids)
  }
}
