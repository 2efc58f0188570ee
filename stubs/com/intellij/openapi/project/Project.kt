// Stand-in for the host IDE's API: Project (services from the descriptor, own message bus), ProjectManager, DumbAware.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : Disposable, UserDataHolder {
  val name: String
  val basePath: String?
  val messageBus: MessageBus
  val isDisposed: Boolean

  fun <T> getService(serviceClass: Class<T>): T
}

internal class ProjectImpl(dir: Path) : UserDataHolderBase(), Project {
  override val name = dir.fileName.toString()
  /**
   * This keeps the platform's separator in this stub, while IntelliJ gives basePath with forward
   * slashes.
   */
  override val basePath = dir.toString()
  override val messageBus = MessageBus(ApplicationManager.getApplication().messageBus) {
    PluginDescriptor.listeners(PluginDescriptor.projectListeners, it, this)
  }
  @Volatile
  override var isDisposed = false
  private val services = ServiceContainer(PluginDescriptor.projectServices, this, this)

  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun dispose() {
    isDisposed = true
    messageBus.dispose()
  }
}

object ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  fun getInstance() = this

  // Host-internal (the launcher): a folder opened as a project; closing disposes its services, the last created first.
  internal fun openProject(dir: Path): Project = ProjectImpl(dir.toAbsolutePath().normalize()).also { projects += it }

  internal fun closeProject(project: Project) {
    projects -= project
    Disposer.dispose(project)
  }
}

interface DumbAware
