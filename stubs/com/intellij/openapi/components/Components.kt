// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.components

annotation class Service(val value: Level = Level.APP) {
  enum class Level { APP, PROJECT }
}

/**
 * Holds services, each made once, on first request, by [create].
 */
abstract class ComponentManager {
  private val services = LinkedHashMap<Class<*>, Any>()

  protected abstract fun create(serviceClass: Class<*>): Any

  fun <T : Any> getService(serviceClass: Class<T>): T? =
    synchronized(services) { serviceClass.cast(services.getOrPut(serviceClass) { create(serviceClass) }) }

  protected fun services(): List<Any> = synchronized(services) { services.values.toList() }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)!!
