/*
 * Forwards the IDE's line breakpoint additions and removals to the debug process. The temporary
 * flag on removal is ignored, so every removal is handled the same way.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

internal class JupyterRemotePyLineBreakpointHandler(private val debugProcess: JupyterRemoteDebugProcess) :
  XBreakpointHandler<XLineBreakpoint<XBreakpointProperties<*>>>() {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
    debugProcess.registerBreakpoint(breakpoint)
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) {
    debugProcess.unregisterBreakpoint(breakpoint)
  }
}
