// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.codeWithMe

/**
 * The stand-in host has no remote clients.
 */
class ClientId {
  companion object {
    val currentOrNull: ClientId? get() = null
  }
}
