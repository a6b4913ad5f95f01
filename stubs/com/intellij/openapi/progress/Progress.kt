// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Progress text and mode, with a stack of saved states. The stand-in host never cancels.
 */
class ProgressIndicator {
  var text: String? = null
  var isIndeterminate: Boolean = false
  private val states = ArrayDeque<Pair<String?, Boolean>>()

  fun pushState() = states.addLast(text to isIndeterminate)

  fun popState() {
    val (savedText, savedIndeterminate) = states.removeLast()
    text = savedText
    isIndeterminate = savedIndeterminate
  }

  /**
   * Never throws, where the IDE's throws ProcessCanceledException once canceled.
   */
  fun checkCanceled() {
  }
}

abstract class Task {
  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) : Task() {
    abstract fun run(indicator: ProgressIndicator)

    /**
     * Runs the task on a pooled thread that the host waits for.
     */
    fun queue() = ApplicationManager.getApplication().executeOnPooledThread { run(ProgressIndicator()) }
  }
}
