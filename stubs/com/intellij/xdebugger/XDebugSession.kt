// Stand-in for the host IDE's API: a debug session; it prints what it is told.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext

class XDebugSession internal constructor(val project: Project, private val name: String) {
  lateinit var debugProcess: XDebugProcess
    private set
  @Volatile private var suspendContext: XSuspendContext? = null
  @Volatile var isStopped = false
    private set
  val isSuspended get() = suspendContext != null
  val currentStackFrame: XStackFrame? get() = suspendContext?.activeExecutionStack?.topFrame

  internal fun init(process: XDebugProcess, breakpoints: List<XLineBreakpoint<*>>) {
    debugProcess = process
    breakpoints.forEach(::breakpointAdded)
    print("session '$name' started")
    process.sessionInitialized()
  }

  @Suppress("UNCHECKED_CAST")
  internal fun breakpointAdded(breakpoint: XLineBreakpoint<*>) {
    debugProcess.getBreakpointHandlers().forEach { (it as XBreakpointHandler<XLineBreakpoint<*>>).registerBreakpoint(breakpoint) }
  }

  fun reportError(message: String) = print("error: $message")

  /**
   * The log expression is ignored and true is always returned, so every breakpoint suspends; the
   * IDE's session prints the log expression and returns false for a breakpoint set not to suspend.
   */
  fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, context: XSuspendContext): Boolean {
    suspendContext = context
    print("stopped at breakpoint $breakpoint, position ${currentStackFrame?.sourcePosition}")
    return true
  }

  fun positionReached(context: XSuspendContext) {
    suspendContext = context
    print("stopped at ${currentStackFrame?.sourcePosition}")
  }

  fun setPauseActionSupported(isSupported: Boolean) = print("pause supported: $isSupported")

  fun resume() = debugProcess.resume(suspendContext.also { suspendContext = null; print("resume") })

  fun stepOver() = debugProcess.startStepOver(suspendContext.also { suspendContext = null; print("step over") })

  fun stop() {
    if (isStopped) return
    isStopped = true
    suspendContext = null
    debugProcess.stop()
    print("session '$name' stopped")
  }

  private fun print(line: String) = println("[debugger] $line")
}
