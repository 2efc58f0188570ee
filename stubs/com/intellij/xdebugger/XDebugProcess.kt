// Stand-in for the host IDE's API: the debugger back-end a session drives; source positions (line 0-based).
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.frame.XSuspendContext

abstract class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
  open fun sessionInitialized() {}
  open fun resume(context: XSuspendContext?) {}
  open fun startStepOver(context: XSuspendContext?) {}
  open fun stop() {}
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

interface XSourcePosition {
  val file: VirtualFile
  val line: Int
}
