// Stand-in for the host IDE's API: @Service, service<T>() and the lazily created services of the application or a project.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.ServiceDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

internal class ServiceContainer(private val descriptors: List<ServiceDescriptor>, private val project: Project?, private val parent: Disposable) {
  private val instances = HashMap<String, Any>()

  // Created once, under a lock, and disposed with the parent; an unregistered class gives null, as in the host.
  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = synchronized(instances) {
    instances[serviceClass.name]?.let { return it as T }
    val descriptor = descriptors.find { it.serviceInterface == serviceClass.name } ?: return null as T
    val service = PluginDescriptor.instantiate<Any>(descriptor.serviceImplementation, project)
    instances[serviceClass.name] = service
    if (service is Disposable) Disposer.register(parent, service)
    service as T
  }
}
