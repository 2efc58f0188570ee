package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * The debug process of a cell run; [JupyterDebugAction.executeCell] runs the cell between the commands below.
 */
abstract class JupyterDebugProcess(session: XDebugSession) : XDebugProcess(session) {
  @Volatile
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer>? = null

  /** The kernel's debugger is attached and the process not stopped. */
  abstract val isConnected: Boolean

  /** Called once the debugged cell has finished. */
  abstract fun executeAfterCell()

  companion object {
    // A kernel-side note of the debugged cell run, kept out of the user's variables.
    fun setLatestCellIdCommand(cellId: String): String =
      "get_ipython().user_ns_hidden['_jupyter_debug_cell_id'] = '$cellId'"

    // The kernel's debugger only stops in traced code: tracing is on for the debugged cell alone.
    @Suppress("UNUSED_PARAMETER")
    fun enableTracingCommand(project: Project, notebookFile: BackedNotebookVirtualFile): String =
      "import debugpy\ndebugpy.trace_this_thread(True)"

    fun disableTracingCommand(): String = "import debugpy\ndebugpy.trace_this_thread(False)"
  }
}
