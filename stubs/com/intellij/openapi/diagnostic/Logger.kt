// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Logs through java.util.logging under the class's name.
 */
class Logger private constructor(private val log: java.util.logging.Logger) {
  fun info(message: String) = log.info(message)

  fun debug(message: String, t: Throwable) = log.log(Level.FINE, message, t)

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

interface ControlFlowException
