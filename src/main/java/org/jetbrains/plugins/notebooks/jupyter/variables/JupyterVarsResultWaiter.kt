/*
 * Runs one command in a notebook cell and collects what the kernel sends back into two buffers.
 * Stream text and error tracebacks go into one, and display data goes into the other. The base
 * waiter drives the execution and calls the onMessage hooks as messages arrive.
 * executeAndGetOutput blocks until execution ends, then returns the buffer matching the requested
 * output type. Neither buffer is cleared, so a second call also returns text from the earlier run.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.pydev.tables.CommandOutputType
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterErrorOutput
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterOutputsBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterStreamOutput
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.elementToString
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.isPandasDataFrame

class JupyterVarsResultWaiter(
  project: Project,
  cell: JupyterPsiCell,
  notebookVirtualFile: VirtualFile,
  command: String,
) : JupyterMessageResultWaiter(project, cell, BackedNotebookVirtualFile(notebookVirtualFile), command, null) {
  private val streamOutput = StringBuilder()
  private val displayOutput = StringBuilder()

  override fun onMessageOutput(message: JupyterMessage) {
    // Other message types reaching this hook are ignored, and errors share the stream buffer so
    // tracebacks appear in STREAM results.
    if (message.header.messageType == JupyterMessageType.STREAM || message.header.messageType == JupyterMessageType.ERROR) {
      // Stream chunks are concatenated with no separator. Traceback lines are joined by newlines
      // and end with one, so later output starts on a fresh line.
      streamOutput.append(when (val out = JupyterOutputsBase.fromMessage(message)) {
        is JupyterStreamOutput -> out.text.joinToString(separator = "")
        is JupyterErrorOutput -> out.traceback.joinToString(separator = "\n", postfix = "\n")
        else -> ""
      })
    }
  }

  override fun onMessageDisplay(message: JupyterMessage) {
    // Display messages with no data object are skipped.
    val data = (message.messageContent["data"] as? ObjectNode) ?: return
    // For a pandas DataFrame only the text/html entry is kept; any other payload is stringified
    // whole.
    displayOutput.append(data
                           .let { if (it.isPandasDataFrame) it["text/html"] else it }
                           .elementToString())
  }

  fun executeAndGetOutput(
    outputType: CommandOutputType,
    logTimeoutError: Boolean,
    options: JupyterExecutionTask.Options,
  ): String {
    executeAndWait(logTimeoutError, options)
    return when (outputType) {
      CommandOutputType.STREAM -> streamOutput.toString()
      // A DISPLAY request with no display output falls back to the stream text, so printed results
      // still come back.
      CommandOutputType.DISPLAY -> displayOutput.toString().ifEmpty { streamOutput.toString() }
    }
  }
}
