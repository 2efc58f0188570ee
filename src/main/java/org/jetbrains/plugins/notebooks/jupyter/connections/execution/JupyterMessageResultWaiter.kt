/*
 * Runs one notebook command through the cell execution manager and blocks the calling thread until
 * the kernel reports that the run is over. executeAndWait builds a callback and submits a task
 * inside a read action, then waits on a shared future. The callback completes that future on an
 * IDLE or ERROR status, and the task's error hook completes it exceptionally. Output messages
 * become plain text for the optional consumer, and subclasses can override the output and display
 * hooks.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.lang.invoke.MethodHandles
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallback
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage
import org.jetbrains.plugins.notebooks.jupyter.debugger.OutputConsumer
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterErrorOutput
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterOutputsBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterStreamOutput
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

open class JupyterMessageResultWaiter(
  val project: Project,
  val cell : JupyterPsiCell,
  val notebookVirtualFile : BackedNotebookVirtualFile,
  var command : String?,
  private val output: OutputConsumer?,
) {

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  /**
   * Once completed, this future stays completed, so a second executeAndWait on the same instance
   * returns without waiting for its own run.
   */
  private val latch : CompletableFuture<Unit> = CompletableFuture<Unit>()

  fun executeAndWait(logTimeoutError: Boolean, options: JupyterExecutionTask.Options) {
    ApplicationManager.getApplication().runReadAction {
      // A preset command takes precedence over the cell text; storing it back means the interrupt
      // warning logs the code that was actually sent.
      val code = command ?: cell.source.text
      command = code
      val callBack = object : JupyterExecutionCallbackAdapter() {
        override
        fun onStatus(message: JupyterStatusMessage) {
          // Both IDLE and ERROR end the wait, and each goes through cellExecutionFinished so the
          // callback's finalizer also runs.
          if (message.executionState == JupyterStatusMessage.JupyterExecutionState.IDLE) cellExecutionFinished(this)
          if (message.executionState == JupyterStatusMessage.JupyterExecutionState.ERROR) {
            LOG.error("Received ERROR status in Variables View")
            cellExecutionFinished(this)
          }
        }

        override
        fun onUpdateOutput(message: JupyterMessage) {
          onMessageOutput(message)
        }

        override
        fun onDisplayData(message: JupyterMessage) {
          onMessageDisplay(message)
        }

      }
      JupyterCellExecutionManager.getInstance(project).submitTask(
        JupyterExecutionTask(
          cell = cell,
          options = options,
          executionCallbackIn = listOf(callBack),
          command = code,
          notebookVirtualFile = notebookVirtualFile,
          errorNotify = {
            latch.completeExceptionally(it)
          },
          project = project
        )
      )
    }
    // get() waits with no timeout; if errorNotify completed the future exceptionally, the
    // resulting ExecutionException is not caught here and reaches the caller.
    try {
      latch.get()
    }
    catch (e : InterruptedException) {
      // Restores the interrupt flag so that code further up the stack still sees the interruption.
      Thread.currentThread().interrupt()
      if (logTimeoutError)
        LOG.warn("Command  waiting finished: $command")
    }
  }

  protected open fun onMessageOutput(message: JupyterMessage) {
    val out = JupyterOutputsBase.fromMessage(message)
    // Stream text and error tracebacks are joined line by line with a trailing newline, e.g. ["a",
    // "b"] becomes "a\nb\n"; any other output yields "", which is still handed to the consumer.
    val text = when (out) {
      is JupyterStreamOutput -> out.text.joinToString("\n", postfix = "\n")
      is JupyterErrorOutput -> out.traceback.joinToString("\n", postfix = "\n")
      else -> ""
    }
    output?.handle(text)
  }

  /**
   * Does nothing by default; subclasses override it to react to display data.
   */
  protected open fun onMessageDisplay(message: JupyterMessage){}

  /**
   * Completes the latch before running the finalizer, so the waiting thread resumes even if the
   * finalizer throws.
   */
  private fun cellExecutionFinished(callBack: JupyterExecutionCallback) {
    latch.complete(Unit)
    callBack.finalizeCallback.invoke()
  }
}
