// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.util.registry

import host.PluginDescriptor

object Registry {
  private val defaults by lazy {
    PluginDescriptor.elements("registryKey").associate { it.getAttribute("key") to it.getAttribute("defaultValue") }
  }

  /**
   * The JVM system property of that name when set, else the default that plugin.xml declares.
   */
  private fun value(key: String): String =
    System.getProperty(key) ?: defaults[key] ?: throw IllegalArgumentException("Unknown registry key: $key")

  fun `is`(key: String): Boolean = value(key).toBoolean()

  fun intValue(key: String): Int = value(key).toInt()
}
