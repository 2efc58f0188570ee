package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallback
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * One piece of code for the notebook's kernel. The source is taken when the task is made, so a
 * queued cell runs the text it had when it was submitted.
 */
class JupyterExecutionTask(
  cell: JupyterPsiCell,
  val options: Options,
  executionCallbackIn: List<JupyterExecutionCallback>,
  command: String?,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  private val errorNotify: (Throwable) -> Unit,
  val project: Project?,
  // A console runs its cells in the session of the notebook it belongs to.
  val virtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile,
) {
  val callbacks: List<JupyterExecutionCallback> = executionCallbackIn
  val source: String = command ?: runReadAction { cell.source.text }

  fun onError(e: Throwable) = errorNotify(e)

  enum class Purpose { RUN, DEBUG }

  @Suppress("UNUSED_PARAMETER")
  class Options(
    purpose: Purpose,
    val cellPointer: NotebookIntervalPointer?,
    isRunAll: Boolean = false,
    requestFocus: Boolean = false,
    displayOutput: Boolean = true,
    isCancellable: Boolean = true,
  ) {
    /** Output goes only to the task's own callbacks; the cell, its status and the listeners hear nothing. */
    val ignoreOutput: Boolean = !displayOutput
    /** Sent as the request's `silent` flag: no history, no execution count. */
    val silent: Boolean = !displayOutput
    val shouldNotifyWhenSubmitted: Boolean = displayOutput

    companion object {
      fun silentExecution(): Options = Options(Purpose.RUN, null, displayOutput = false)
    }
  }
}
