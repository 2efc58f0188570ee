package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterInputRequestMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageChannel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage

/**
 * Gets the kernel's messages answering one request (those whose parent is the request).
 */
interface JupyterExecutionCallback {
  /** Only messages of this channel reach the callback; null means all channels. */
  val channel: JupyterMessageChannel? get() = null

  /** Ends the callback: it gets no more messages. Set by the kernel client when the request is sent. */
  var finalizeCallback: () -> Unit

  /** stream, execute_result and error. */
  fun onUpdateOutput(message: JupyterMessage)
  fun onDisplayData(message: JupyterMessage)
  fun onClearOutput(message: JupyterMessage)
  fun onStatus(message: JupyterStatusMessage)
  fun onExecuteReply(message: JupyterMessage)
  fun onInputRequest(message: JupyterInputRequestMessage)

  /** The session went away before the request finished. */
  fun expire()
}

open class JupyterExecutionCallbackAdapter : JupyterExecutionCallback {
  override var finalizeCallback: () -> Unit = {}

  override fun onUpdateOutput(message: JupyterMessage) {}
  override fun onDisplayData(message: JupyterMessage) {}
  override fun onClearOutput(message: JupyterMessage) {}
  override fun onStatus(message: JupyterStatusMessage) {}
  override fun onExecuteReply(message: JupyterMessage) {}
  override fun onInputRequest(message: JupyterInputRequestMessage) {}
  override fun expire() {}

  companion object {
    @JvmField
    val INSTANCE: JupyterExecutionCallbackAdapter = JupyterExecutionCallbackAdapter()
  }
}

/**
 * Extensions adding a callback to every cell execution.
 */
interface JupyterCellExecutionCallbackFactory {
  fun create(task: JupyterExecutionTask): JupyterExecutionCallback?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterCellExecutionCallbackFactory> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterCellExecutionCallbackFactory")
  }
}
