package org.jetbrains.plugins.notebooks.jupyter.debugger.common

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.debugger.remote.JupyterRemoteDebugRunner
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * Starts debug sessions for cells.
 */
interface JupyterDebugRunner {
  /** Completed once the session's debugger is connected to the kernel (then the cell runs). */
  fun getConnectionNotifier(): CompletableFuture<Unit>

  fun createDebugSession(project: Project,
                         cell: JupyterPsiCell,
                         cellPointer: NotebookIntervalPointer,
                         connectionNotifier: CompletableFuture<Unit>): XDebugSession
}

object JupyterDebugRunnerProvider {
  // The kernel's own debugger is the one kind there is.
  @Suppress("UNUSED_PARAMETER")
  fun getSuitableDebugRunner(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterDebugRunner = JupyterRemoteDebugRunner
}
