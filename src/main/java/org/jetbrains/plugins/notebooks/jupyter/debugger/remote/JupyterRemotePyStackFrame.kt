/*
 * Wraps a frame reported by the kernel as a Python stack frame at the given position, adding
 * nothing to the base class.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

internal class JupyterRemotePyStackFrame(frameAccessor: PyFrameAccessor, frameInfo: PyStackFrameInfo, position: XSourcePosition?) :
  PyStackFrame(frameAccessor, frameInfo, position)
