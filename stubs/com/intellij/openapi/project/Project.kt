// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Path

/**
 * An open project: its base directory and its services, each made by its (Project) constructor.
 */
class Project(baseDir: Path) : ComponentManager() {
  val basePath: String? = baseDir.toAbsolutePath().normalize().toString()
  val isDefault: Boolean = false
  @Volatile
  var isDisposed: Boolean = false
    private set
  /**
   * True while the host indexes the project.
   */
  @Volatile
  var isDumb: Boolean = false

  override fun create(serviceClass: Class<*>): Any =
    serviceClass.getDeclaredConstructor(Project::class.java).apply { isAccessible = true }.newInstance(this)

  fun close() {
    isDisposed = true
    services().filterIsInstance<Disposable>().forEach(Disposer::dispose)
  }
}

object DumbService {
  fun isDumb(project: Project): Boolean = project.isDumb
}

abstract class DumbAwareAction : AnAction()
