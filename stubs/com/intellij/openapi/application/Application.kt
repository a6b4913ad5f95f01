// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

/**
 * The host application: its services, the background tasks it waits for and its UI thread's queue.
 */
class Application : ComponentManager() {
  private val tasks = ConcurrentLinkedQueue<Future<*>>()
  private val uiQueue = ConcurrentLinkedQueue<() -> Unit>()

  override fun create(serviceClass: Class<*>): Any =
    serviceClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

  fun executeOnPooledThread(action: () -> Unit) {
    tasks.add(AppExecutorUtil.getAppExecutorService().submit(action))
  }

  fun invokeLater(runnable: () -> Unit) {
    // Runs only inside flush, unlike the IDE's event thread, which runs it unasked.
    uiQueue.add(runnable)
  }

  /**
   * The host's UI thread between two commands: waits for the queued background tasks and runs the
   * queued UI work, until neither is left.
   */
  fun flush() {
    while (true) {
      val task = tasks.poll()
      if (task != null) {
        task.get()
        continue
      }
      val work = uiQueue.poll() ?: return
      work()
    }
  }
}

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)
