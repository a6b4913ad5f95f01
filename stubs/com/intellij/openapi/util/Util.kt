// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

class Key<T>(private val name: String) {
  override fun toString(): String = name
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  /**
   * Disposes what was registered under [disposable], the latest first, then [disposable] itself.
   */
  fun dispose(disposable: Disposable) {
    synchronized(children) { children.remove(disposable) }.orEmpty().asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
