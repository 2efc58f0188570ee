// Stand-in for the host IDE's API: Application(Manager) (EDT = Swing's thread, read/write actions inline), ReadAction.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

class Application internal constructor() : Disposable {
  val messageBus = MessageBus(null) { PluginDescriptor.listeners(PluginDescriptor.applicationListeners, it, null) }
  private val services = ServiceContainer(PluginDescriptor.applicationServices, null, this)

  val isUnitTestMode: Boolean
    get() = java.lang.Boolean.getBoolean("idea.is.unit.test")

  val isDispatchThread: Boolean
    get() = SwingUtilities.isEventDispatchThread()

  fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  fun assertIsDispatchThread() = check(isDispatchThread) { "Not on the EDT: ${Thread.currentThread()}" }

  /**
   * Runs inline and takes no lock, where the host holds the read lock.
   */
  fun <T> runReadAction(computation: Computable<T>) = computation.compute()

  /**
   * Runs inline and takes no lock, where the host runs it under the write lock.
   */
  fun <T> runWriteAction(computation: Computable<T>) = computation.compute()

  fun executeOnPooledThread(action: Runnable) = AppExecutorUtil.getAppExecutorService().submit(action)

  override fun dispose() {}
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication() = instance
}

object ApplicationNamesInfo {
  /**
   * Fixed; the host gives the running product's name.
   */
  val productName = "IDE"

  fun getInstance() = this
}

object ReadAction {
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>) = action.compute()
}

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)

fun <T> runReadAction(runnable: () -> T) = ApplicationManager.getApplication().runReadAction(runnable)
