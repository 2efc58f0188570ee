/*
 * Starts a cell's debug run on the notebook's kernel session, created if there is none, and runs
 * the cell once the kernel's debugger is attached. createDebugSession opens a debug tab whose
 * process wraps a per-cell remote process. When the session framework calls sessionInitialized,
 * the wrapper connects on a pooled thread and completes the connection future. Only that
 * completion schedules JupyterDebugAction.executeCell on the debug manager's single thread. A
 * failed connection completes the future exceptionally, so the cell never runs, and stops the
 * session.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterDebugAction
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterDebugProcess
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterDebugSessionManager
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugRunner
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * Debugs a cell with the kernel's debugger, on the notebook's own kernel session.
 */
internal object JupyterRemoteDebugRunner : JupyterDebugRunner {
  /**
   * A fresh, incomplete future on each call; the caller passes it back into createDebugSession,
   * which is what ties the connection to the cell's run.
   */
  override fun getConnectionNotifier(): CompletableFuture<Unit> = CompletableFuture()

  override fun createDebugSession(project: Project,
                                  cell: JupyterPsiCell,
                                  cellPointer: NotebookIntervalPointer,
                                  connectionNotifier: CompletableFuture<Unit>): XDebugSession {
    val notebookFile = JupyterCellExecutionManager.getJupyterBackedVirtualFileOrThrow(cell)
    val notebookSession = JupyterRuntimeService.getInstance(project).getOrCreateSession(notebookFile)
    val console = ConsoleViewImpl(project, true)
    // The debug tab is named after the notebook file; startSessionAndShowTab hands the new session
    // to start, which builds the process pair.
    val session = XDebuggerManager.getInstance(project).startSessionAndShowTab(notebookFile.file.name, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess =
        JupyterRemoteXDebugProcess(session, JupyterRemoteDebugProcess(session, notebookSession, cell, cellPointer, console), connectionNotifier)
    })
    val sessionManager = JupyterDebugSessionManager.getInstance(project)
    // Counted until the cell has run (executeCell finishes it).
    sessionManager.debugInSessionStarted(JupyterCellExecutionManager.getSessionPath(notebookFile))
    // Runs on the manager's single-thread executor, so debugged cells run one after another; the
    // cell's printed text goes to the console created above.
    connectionNotifier.thenRunAsync({
      JupyterDebugAction.executeCell(project, cell, cellPointer, session) { console.print(it, ConsoleViewContentType.NORMAL_OUTPUT) }
    }, sessionManager.executorService)
    return session
  }
}

/**
 * The session's process: connects to the kernel's debugger when the session is initialized and hands the session's
 * commands to the cell's [remote] process.
 */
private class JupyterRemoteXDebugProcess(
  session: XDebugSession,
  private val remote: JupyterRemoteDebugProcess,
  private val connectionNotifier: CompletableFuture<Unit>,
) : JupyterDebugProcess(session) {
  /**
   * Makes remote.stop run at most once, however many times stop is called.
   */
  private val stopped = AtomicBoolean()

  /**
   * True only after a successful connection and before stop; a pending or failed connection reads
   * as not connected.
   */
  override val isConnected: Boolean
    get() = connectionNotifier.isDone && !connectionNotifier.isCompletedExceptionally && !stopped.get()

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(*remote.breakpointHandlers)

  override fun sessionInitialized() {
    // Connects on a pooled thread so sessionInitialized returns at once; the future completes
    // normally only after remote.sessionInitialized returns without throwing.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        remote.sessionInitialized()
        connectionNotifier.complete(Unit)
      }
      catch (e: Exception) {
        JupyterRemoteDebugLog.LOG.warn("Failed to connect to the kernel's debugger", e)
        session.reportError(e.message ?: e.toString())
        // Completing the future exceptionally before stopping means the scheduled executeCell is
        // skipped and isConnected stays false.
        connectionNotifier.completeExceptionally(e)
        session.stop()
      }
    }
  }

  override fun resume(context: XSuspendContext?) = remote.resume(context)

  override fun startStepOver(context: XSuspendContext?) = remote.startStepOver(context)

  override fun stop() {
    if (stopped.compareAndSet(false, true)) remote.stop()
  }

  // The session ends with its cell.
  override fun executeAfterCell() {
    // Skips a session that is already stopped, e.g. one the user stopped while the cell ran.
    if (!session.isStopped) session.stop()
  }
}
