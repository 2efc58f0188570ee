// Stand-in for the host IDE's API: breakpoints and a debug process's handler of them.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XSourcePosition

abstract class XBreakpointProperties<T>

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val sourcePosition: XSourcePosition?
}

interface XLineBreakpoint<P : XBreakpointProperties<*>> : XBreakpoint<P> {
  val line: Int
}

abstract class XBreakpointHandler<B : XBreakpoint<*>> {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
