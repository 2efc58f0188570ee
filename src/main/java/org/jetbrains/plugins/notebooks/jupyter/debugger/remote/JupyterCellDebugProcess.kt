/*
 * Declares what the debugger side of one debugged cell provides to the debug session: the cell and
 * its pointer, its code, file and start position, breakpoint handlers, editor support, a console
 * and the kernel's threads. threadSuspended is the hook for a stop the kernel reports, optionally
 * moving the shown source position.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.jupyter.debugger.CellSourcePosition
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * The debugger's side of one debugged cell: its code, where it is, its breakpoints and threads.
 */
internal abstract class JupyterCellDebugProcess(val session: XDebugSession) {
  abstract val cell: JupyterPsiCell
  abstract val cellPointer: NotebookIntervalPointer
  abstract val breakpointHandlers: Array<out XBreakpointHandler<*>>
  abstract val editorsProvider: XDebuggerEditorsProvider
  abstract val cellCode: String
  abstract val cellVirtualFile: VirtualFile
  abstract val cellPosition: CellSourcePosition

  abstract fun createConsole(): ConsoleView

  abstract fun getThreads(): Collection<PyThreadInfo>

  /** The kernel stopped [newState]'s thread. */
  abstract fun threadSuspended(newState: PyThreadInfo, updateSourcePosition: Boolean)
}
