// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

enum class ActionUpdateThread { BGT }

class DataKey<T>(val name: String)

object PlatformDataKeys {
  val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}

class Presentation {
  var isEnabled: Boolean = true
}

/**
 * One invocation of an action: the project and the data that the host hands the action.
 */
class AnActionEvent(val project: Project?, private val data: Map<DataKey<*>, Any>) {
  val presentation = Presentation()

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction {
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {
  }

  abstract fun actionPerformed(e: AnActionEvent)
}
