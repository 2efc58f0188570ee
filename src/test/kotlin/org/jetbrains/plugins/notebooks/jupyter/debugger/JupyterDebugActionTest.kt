/*
 * Debugs a three-line cell with "Jupyter.DebugCell" and a line breakpoint on the cell's "b = a +
 * 1" line. It checks the stop position and the frame's variables, steps over once and checks them
 * again. It then resumes and checks the printed output and that the debug session for the notebook
 * has ended. waitUntil polls the XDebugSession state. frameVariables turns the current frame's
 * children into a map from name to displayed text, gathered through callbacks.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.outputTexts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The kernel's own debugger (ipykernel with debugpy) stops the debugged cell at its breakpoint. */
class JupyterDebugActionTest {
  /**
   * Polls every 50 ms and fails with "timed out" after 120 s.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(50)
    }
  }

  /**
   * computeChildren answers through a callback; the future takes the first batch of children,
   * waiting up to 60 s. value is read right after computePresentation returns, so only text given
   * during that call is captured, and otherwise the entry is "".
   */
  private fun frameVariables(session: XDebugSession): Map<String, String> {
    val children = CompletableFuture<XValueChildrenList>()
    session.currentStackFrame!!.computeChildren { list, _ -> children.complete(list) }
    val list = children.get(60, TimeUnit.SECONDS)
    return (0 until list.size()).associate { i ->
      var value = ""
      list.getValue(i).computePresentation(XValueNode { _, _, shown, _ -> value = shown ?: "" })
      list.getName(i) to value
    }
  }

  @Test
  fun `debug to a breakpoint, step, resume to the end`(): Unit = NotebookRunFixture().use { fixture ->
    val editor = fixture.open("a = 1\nb = a + 1\nprint(b)")
    // The cell's second line: the marker line comes first.
    XDebuggerManager.getInstance(fixture.project).breakpointManager.addLineBreakpoint(BackedNotebookVirtualFile(editor.virtualFile!!), 2)
    // currentSession is read right after the action returns from the EDT, so the action must have
    // created the session by then.
    fixture.action(editor, "Jupyter.DebugCell", 0)
    val session = XDebuggerManager.getInstance(fixture.project).currentSession!!

    waitUntil { session.isSuspended }
    assertEquals(2, session.currentStackFrame!!.sourcePosition!!.line)
    assertEquals("1", frameVariables(session)["a"])

    session.stepOver()
    waitUntil { session.isSuspended }
    assertEquals(3, session.currentStackFrame!!.sourcePosition!!.line)
    assertEquals("2", frameVariables(session)["b"])

    // Resuming runs print(b) to the end of the cell; the session stops, then the output is checked
    // once the run has settled.
    session.resume()
    waitUntil { session.isStopped }
    fixture.waitForCells(editor)
    assertEquals(listOf("2\n"), fixture.cells(editor)[0].outputTexts())
    // The session manager keys sessions by the file path without its leading slash.
    assertTrue(!JupyterDebugSessionManager.getInstance(fixture.project).isDebugInSession(editor.virtualFile!!.path.removePrefix("/")))
  }
}
