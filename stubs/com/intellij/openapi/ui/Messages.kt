// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

object Messages {
  /**
   * Prints what the host's info dialog shows.
   */
  fun showInfoMessage(project: Project?, message: String, title: String) = println("[$title] $message")
}
