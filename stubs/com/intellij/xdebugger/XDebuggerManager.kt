// Stand-in for the host IDE's API: the project's debug sessions and line breakpoints.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.impl.XSourcePositionImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class XDebuggerManager private constructor(private val project: Project) {
  @Volatile var currentSession: XDebugSession? = null
    private set
  val breakpointManager = XBreakpointManager()

  /**
   * No tab opens here, unlike the IDE, which shows the session in the Debug window.
   */
  fun startSessionAndShowTab(sessionName: String, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(project, sessionName)
    session.init(starter.start(session), breakpointManager.allBreakpoints)
    currentSession = session
    return session
  }

  inner class XBreakpointManager {
    val allBreakpoints = CopyOnWriteArrayList<XLineBreakpoint<XBreakpointProperties<*>>>()

    // A running session's handlers hear of the new breakpoint.
    fun addLineBreakpoint(file: VirtualFile, lineIndex: Int): XLineBreakpoint<XBreakpointProperties<*>> {
      val breakpoint = object : XLineBreakpoint<XBreakpointProperties<*>> {
        override val line = lineIndex
        override val sourcePosition = XSourcePositionImpl.create(file, lineIndex)
        override fun toString() = sourcePosition.toString()
      }
      allBreakpoints += breakpoint
      currentSession?.breakpointAdded(breakpoint)
      return breakpoint
    }
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, XDebuggerManager>()

    /**
     * Managers are kept in this map for good, unlike the IDE's per-project service.
     */
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = managers.computeIfAbsent(project, ::XDebuggerManager)
  }
}
