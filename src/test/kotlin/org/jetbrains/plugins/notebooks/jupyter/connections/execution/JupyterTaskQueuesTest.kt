/*
 * Checks that a failing execution task empties the notebook's queue in
 * JupyterCellExecutionManager. The connection settings point at a port nobody listens on. Three
 * tasks are submitted together on the EDT: the first bound to the cell, the other two silent. Each
 * task's callback records its command into a blocking queue. Only "first" may report; the queued
 * tasks must vanish without calling back. A later submission must still be taken up and fail in
 * turn, which shows the queue keeps working after being cleared.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellsWithPointers
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JupyterTaskQueuesTest {
  @Test
  fun `a failing task clears the notebook's queue`() {
    NotebookRunFixture().use { fixture ->
      // A configured server nobody listens on: a task fails when it asks for its session.
      val port = ServerSocket(0).use { it.localPort }
      JupyterConnectionParametersSettings.getInstance(fixture.project).serverUrl = "http://127.0.0.1:$port/"
      val editor = fixture.open("1")
      val file = BackedNotebookVirtualFile(editor.virtualFile!!)
      // The notebook has exactly one cell, and single() fails otherwise; the lookup runs on the
      // EDT.
      val (cell, pointer) = onEdt { getCellsWithPointers(fixture.project, file, editor)!!.single() }
      val failed = LinkedBlockingQueue<String>()
      val manager = JupyterCellExecutionManager.getInstance(fixture.project)
      // Each task gets the lambda that records its command into failed. A task given a cell
      // pointer is a RUN of that cell; a task without one uses silent execution options.
      fun submit(command: String, cellPointer: NotebookIntervalPointer? = null) = manager.submitTask(JupyterExecutionTask(
        cell,
        if (cellPointer != null) JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.RUN, cellPointer)
        else JupyterExecutionTask.Options.silentExecution(),
        emptyList(), command, file, { failed += command }, fixture.project))

      // The first task clears its cell on the EDT before it runs, so all three are queued before it fails.
      onEdt {
        submit("first", pointer)
        submit("second")
        submit("third")
      }
      // Waits up to 30 s for the first task to report its failure.
      assertEquals("first", failed.poll(30, TimeUnit.SECONDS))
      // A further 2 s with no report means the second and third tasks were dropped without calling
      // back.
      assertNull(failed.poll(2, TimeUnit.SECONDS))

      // This task is submitted from the test thread, not the EDT, after the queue was cleared.
      submit("after")
      assertEquals("after", failed.poll(30, TimeUnit.SECONDS))
    }
  }
}
