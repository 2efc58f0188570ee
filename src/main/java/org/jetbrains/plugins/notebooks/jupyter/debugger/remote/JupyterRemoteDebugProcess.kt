/*
 * Debugs one Jupyter notebook cell on a remote kernel by forwarding the IDE debugger's requests to
 * a JupyterRemoteDebuggerAdapter. Building the process resolves the cell's backing virtual file
 * and its position in the notebook. If either is missing, or the kernel spec does not advertise
 * debugging, it reports an error to the session and throws. Breakpoints live in a map keyed by
 * converted Python line, and the adapter is resynchronized after every add or remove. When the
 * adapter reports a suspended thread, the stop reason decides whether the session hears of a
 * breakpoint hit or a plain position. Resume, step and stop commands take their thread and frame
 * ids from the top frame of the suspend context.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.fasterxml.jackson.module.kotlin.contains
import com.intellij.execution.ExecutionException
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.ArrayChunkBuilder
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyThreadInfo
import com.jetbrains.python.debugger.pydev.TableCommandType
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.debugger.CellSourcePosition
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterDebugSessionManager
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterPositionConverter
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellPositionForJupyterCell
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

@Suppress("UnstableApiUsage")
internal class JupyterRemoteDebugProcess(
    debugSession: XDebugSession,
    private val notebookSession: JupyterNotebookSession,
    override val cell: JupyterPsiCell,
    override val cellPointer: NotebookIntervalPointer,
    private val executionConsole: ConsoleView,
) : JupyterCellDebugProcess(debugSession), PyFrameAccessor, CoroutineScope {

  /**
   * All kernel communication goes through this adapter; it is given this process and the notebook
   * session.
   */
  private val debuggerAdapter: JupyterRemoteDebuggerAdapter = JupyterRemoteDebuggerAdapter(this, notebookSession)

  override val breakpointHandlers = arrayOf(JupyterRemotePyLineBreakpointHandler(this))

  override val editorsProvider = PyDebuggerEditorsProvider()

  /**
   * Obtained from the adapter rather than created here. Keys are the lines returned by
   * getPySourcePosition, and threadSuspended reads them back to match a stop to its breakpoint.
   */
  private val registeredBreakpoints: ConcurrentHashMap<Int, XLineBreakpoint<*>> = debuggerAdapter.registeredBreakpoints

  /**
   * Snapshot of the cell text when the process is built; later edits to the cell are not reflected
   * here.
   */
  override val cellCode: String = cell.source.text

  /**
   * Property initializers run in declaration order, so this must succeed before cellPosition below
   * can use it. A null result reports the error to the session first and then aborts construction.
   */
  override val cellVirtualFile: VirtualFile = JupyterCellExecutionManager.getJupyterBackedVirtualFile(cell)?.let { getOriginFile(it) }
                                              ?: run {
                                                debugSession.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.start"))
                                                throw IllegalStateException("Cell virtual file is 'null'.")
                                              }

  /**
   * Start line of the cell inside the notebook file; breakpoint lines are range-checked against it
   * and frame lines are offset by it.
   */
  override val cellPosition: CellSourcePosition = getCellPositionForJupyterCell(cellVirtualFile, cell)
                                                  ?: run {
                                                    debugSession.reportError(JupyterBundle.message("Jupyter.debugger.failed.to.start"))
                                                    throw IllegalStateException("Cell position is 'null'.")
                                                  }

  /**
   * The SupervisorJob keeps a failing child coroutine from cancelling its siblings, while the
   * scope stays tied to the project's notebook lifetime.
   */
  override val coroutineContext: CoroutineContext = NotebookDisposable.forProject(project).coroutineContext + SupervisorJob()

  init {
    // Runs after all the initializers above, so a missing file or cell position is reported before
    // the kernel capability check.
    if (!isRemoteKernelSupportsDebugging()) {
      val message = JupyterBundle.message("Jupyter.debugger.remote.warning")
      debugSession.reportError(message)
      throw ExecutionException(message)
    }
    // The remote flow here has no pause command, so the IDE's pause action is disabled.
    session.setPauseActionSupported(false)
  }

  private fun isRemoteKernelSupportsDebugging(): Boolean {
    // A kernel spec without metadata counts as not debuggable.
    val metadata = notebookSession.kernelSpec.metadata ?: return false
    // Needs a "debugger" key whose value is JSON true; Jackson's booleanValue gives false for
    // non-boolean nodes.
    return metadata.contains("debugger") && metadata["debugger"].booleanValue()
  }

  override fun createConsole(): ConsoleView = executionConsole

  fun sessionInitialized() {
    // Starts the first run of the cell through the adapter; meant to be called once the debug
    // session is set up.
    debuggerAdapter.initialRun()
  }

  override fun getProject(): Project = session.project

  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue =
    debuggerAdapter.evaluate(expression, (session.currentStackFrame as PyStackFrame).frameId.toInt())

  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList? =
    if (variable != null) debuggerAdapter.loadVariable(variable) else null

  override fun changeVariable(variable: PyDebugValue, expression: String) {
    // Only values and frames produced by this remote debugger can be changed; anything else is
    // silently ignored.
    if (variable !is JupyterRemotePyDebugValue) return
    val frame = session.currentStackFrame
    if (frame !is JupyterRemotePyStackFrame) return
    debuggerAdapter.setVariable(variable, expression)
  }

  /**
   * Variables are loaded per Python frame id; other frame types yield no children.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? = when (frame) {
    is PyStackFrame -> debuggerAdapter.loadFrame(frame.frameId.toInt())
    else -> null
  }

  /**
   * Navigating from a variable to its declaration is not available for remote cells, so no
   * position is returned.
   */
  override fun getSourcePositionForName(name: String?, parentType: String?): Nothing? {
    return null
  }

  override fun getSourcePositionForType(type: String?): Nothing? {
    return null
  }

  override fun execTableCommand(command: String?, commandType: TableCommandType?): Nothing? {
    return null
  }

  @Suppress("HardCodedStringLiteral")
  private fun printToConsole(@Nls text: String) {
    // Shown as system output so debugger notices stand apart from the cell's own output.
    executionConsole.print(text, ConsoleViewContentType.SYSTEM_OUTPUT)
  }

  // region Breakpoint Api
  internal fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    // Breakpoints outside this cell map to null and are ignored. A second breakpoint on the same
    // line replaces the earlier map entry.
    val position = getPySourcePosition(breakpoint)
    if (position != null) {
      registeredBreakpoints.put(position.line, breakpoint)
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  internal fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    val position = getPySourcePosition(breakpoint)
    if (position != null) {
      registeredBreakpoints.remove(position.line)
      debuggerAdapter.synchronizeBreakpoints()
    }
  }

  /**
   * Accepts a breakpoint only if it sits in this cell's backing file, that file is still valid,
   * and its line is inside the cell.
   */
  private fun getPySourcePosition(breakpoint: XLineBreakpoint<*>): PySourcePosition? {
    val sourcePosition = breakpoint.sourcePosition ?: return null

    val breakpointFile = sourcePosition.file
    val cellFile = JupyterCellExecutionManager.getJupyterBackedVirtualFile(cell)

    return if (breakpointFile == cellFile && sourcePosition.file.isValid) {
      val start = cellPosition.start.line
      val end = cellPosition.start.line + cell.text.count { it == '\n' }
      val breakpointLine = breakpoint.line
      if (start <= breakpointLine && breakpointLine <= end) {
        JupyterPositionConverter(project).convertToPython(sourcePosition)
      }
      else {
        null
      }
    }
    else {
      null
    }
  }
  // endregion

  // region Thread control Api
  override fun getThreads(): Collection<PyThreadInfo> = debuggerAdapter.threads

  override fun threadSuspended(newState: PyThreadInfo, updateSourcePosition: Boolean) {
    val suspendContext = createSuspendContext(newState)
    // Without a top frame there is nothing to show, so the suspension is dropped.
    val topFrame = suspendContext.activeExecutionStack?.topFrame ?: return

    if (newState.stopReason == StopReason.BREAKPOINT.ordinal) {
      val position = topFrame.sourcePosition?.line?.let { it - cellPosition.start.line }
      val breakpoint = position?.let { registeredBreakpoints[it] }
      if (breakpoint != null) {
        session.breakpointReached(breakpoint, null, suspendContext)
      }
      else {
        JupyterRemoteDebugLog.LOG.info("Stop on breakpoint, but no suitable breakpoint found. Fall back to stop on a position.")
        // The session still suspends and shows the location even when no registered breakpoint
        // matches.
        session.positionReached(suspendContext)
      }
    }
    else if (newState.stopReason == StopReason.STEP.ordinal) {
      session.positionReached(suspendContext)
    }
    else {
      JupyterRemoteDebugLog.LOG.info("Unsupported stop reason '${newState.stopReason}'. Fall back to stop on a position.")
      session.positionReached(suspendContext)
    }
  }

  private fun createSuspendContext(newState: PyThreadInfo): XSuspendContext = JupyterRemoteDebugContext(this, newState)

  fun resume(context: XSuspendContext?) {
    // Contexts not created by createSuspendContext are ignored. A top frame without a thread id
    // also returns without resuming.
    if (context !is JupyterRemoteDebugContext) return
    val frame = context.activeExecutionStack.topFrame
    if (frame is PyStackFrame) {
      debuggerAdapter.resume(frame.threadId?.toInt() ?: return)
    }
  }

  fun startStepOver(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) return
    val frame = context.activeExecutionStack.topFrame
    if (frame is PyStackFrame) {
      debuggerAdapter.stepOver(frame.threadId?.toInt() ?: return)
    }
  }

  fun startStepInto(context: XSuspendContext?) {
    if (context !is JupyterRemoteDebugContext) return
    // Unlike step over, step into sends both the thread id and the frame id to the adapter.
    val frame = context.activeExecutionStack.topFrame as? PyStackFrame ?: return
    val threadId = frame.threadId.toInt()
    val frameId = frame.frameId.toInt()
    debuggerAdapter.stepInto(threadId, frameId)
  }

  fun startForceStepInto(context: XSuspendContext?) {
    // Handled exactly like a normal step into.
    startStepInto(context)
  }

  fun startStepOut(context: XSuspendContext?) {
    // Carried out as a step over of the current thread.
    startStepOver(context)
  }

  fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
    // Carried out as a step over of the current thread.
    startStepOver(context)
  }

  fun stop() {
    // The adapter is stopped first. The session manager is then notified later on the
    // application's event thread through invokeLater, so the disconnect message below is printed
    // before that notification runs.
    debuggerAdapter.handleStop()
    val breakpointWriteAccessAllowedTask = Runnable {
      val sessionPath = JupyterCellExecutionManager.getSessionPath(JupyterCellExecutionManager.getJupyterBackedVirtualFileOrThrow(cell))
      val sessionManager = JupyterDebugSessionManager.getInstance(project)
      sessionManager.debugInSessionFinished(sessionPath)
    }
    ApplicationManager.getApplication().invokeLater(breakpointWriteAccessAllowedTask)

    printToConsole(JupyterBundle.message("debugger.disconnected"))
  }
  // endregion

  // region Possibly unused things
  override fun getReferrersLoader(): Nothing? {
    // No referrer lookup is offered for remote values.
    return null
  }

  override fun getArrayItems(
    pyDebugValue: PyDebugValue?,
    startRow: Int,
    startCol: Int,
    rows: Int,
    cols: Int,
    format: String?,
  ): ArrayChunk {
    // Returns an empty chunk from a default builder whatever value, range or format is requested.
    return ArrayChunkBuilder().createArrayChunk()
  }
  // endregion
}
