package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.jetbrains.python.debugger.PyThreadInfo

/**
 * The stopped thread with its frames, the innermost first. Frames of the debugged cell are positioned in the
 * notebook; the adapter gives their positions as (notebook path, notebook line).
 */
internal class JupyterRemoteDebugContext(debugProcess: JupyterRemoteDebugProcess, threadInfo: PyThreadInfo) : XSuspendContext() {
  private val executionStack = object : XExecutionStack(threadInfo.name) {
    private val frames: List<XStackFrame> = threadInfo.frames.orEmpty().map { frameInfo ->
      val position = frameInfo.position?.takeIf { it.file == debugProcess.cellVirtualFile.path }
      JupyterRemotePyStackFrame(debugProcess, frameInfo, position?.let { XSourcePositionImpl.create(debugProcess.cellVirtualFile, it.line) })
    }

    override fun getTopFrame(): XStackFrame? = frames.firstOrNull()
  }

  override fun getActiveExecutionStack(): XExecutionStack = executionStack
}
