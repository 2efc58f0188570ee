package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpec
import java.io.IOException

/**
 * A notebook's session on a server: one running kernel. Disposing it closes the connection and shuts the kernel down.
 */
interface JupyterNotebookSession : Disposable {
  val project: Project
  val virtualFile: VirtualFile?
  val jupyterServer: JupyterServer
  val kernelSpec: JupyterKernelSpec
  val sessionId: String
  val kernelClient: JupyterKernelClient

  /**
   * Runs [code]; [onMessageId] gets the request's id before the kernel can answer, [callbacks] the answers.
   * Throws [org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterKernelTerminatedException] when the kernel died.
   */
  fun execute(code: String,
              onMessageId: (String) -> Unit,
              callbacks: List<JupyterExecutionCallback>,
              silent: Boolean = false,
              storeHistory: Boolean = !silent)

  fun sendMessage(message: JupyterMessage)

  fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?)
}

private val LOG = logger<JupyterNotebookSessionImpl>()

/**
 * @param kernelName the kernel spec's name on [jupyterServer]
 * @param path the notebook's path on the server
 * @param kernelSpecProvider the kernel spec when the caller knows it; null: the server's spec named [kernelName]
 * @param parentDisposable disposes the session with it
 */
class JupyterNotebookSessionImpl(
  override val project: Project,
  override val virtualFile: VirtualFile?,
  override val jupyterServer: JupyterServer,
  private val kernelName: String,
  kernelId: String,
  override val sessionId: String,
  private val path: String,
  kernelSpecProvider: () -> JupyterKernelSpec?,
  parentDisposable: Disposable?,
) : JupyterNotebookSession {

  override val kernelClient: JupyterKernelClient = JupyterKernelClient(jupyterServer, kernelId, sessionId)

  override val kernelSpec: JupyterKernelSpec by lazy {
    kernelSpecProvider()
    ?: jupyterServer.client.kernelSpecsJson(project).map { it.toKernelSpec() }.first { it.name == kernelName }
  }

  init {
    parentDisposable?.let { Disposer.register(it, this) }
  }

  override fun execute(code: String,
                       onMessageId: (String) -> Unit,
                       callbacks: List<JupyterExecutionCallback>,
                       silent: Boolean,
                       storeHistory: Boolean) {
    kernelClient.execute(code, callbacks, silent, storeHistory, onMessageId)
  }

  override fun sendMessage(message: JupyterMessage) {
    kernelClient.sendMessage(message, null)
  }

  override fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        kernelClient.sendMessage(message, callback)
      }
      catch (e: Exception) {
        LOG.warn("Failed to send ${message.header.messageType} to $this", e)
      }
    }
  }

  override fun dispose() {
    kernelClient.close()
    try {
      jupyterServer.client.deleteSession(sessionId)
    }
    catch (e: IOException) {
      // E.g. the server stopped first when the project closed.
      LOG.warn("Failed to delete session $sessionId on $jupyterServer: $e")
    }
  }

  override fun toString(): String = "JupyterNotebookSession($path, kernel ${kernelClient.kernelId} on $jupyterServer)"
}
