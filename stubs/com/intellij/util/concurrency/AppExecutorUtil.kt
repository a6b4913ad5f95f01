// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  fun getAppExecutorService(): ExecutorService = executor
}
