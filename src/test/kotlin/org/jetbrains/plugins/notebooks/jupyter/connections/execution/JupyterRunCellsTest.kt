/*
 * Drives the run actions against a real kernel on the server that the project starts itself. One
 * NotebookRunFixture is shared across all tests through the PER_CLASS lifecycle. Each test opens
 * its own notebook and invokes actions with the caret placed in a chosen cell. It then waits with
 * waitForCells until cells and kernel are idle. Finally it reads counts, outputs and progress
 * status by cell index. The tests cover running a single cell, running all cells above or below
 * with an error stopping the queue, interrupting, clear_output with and without wait, merging of
 * stream text, and the order of queued cells.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Cells run in a real kernel of the managed server the project starts. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JupyterRunCellsTest {
  private lateinit var fixture: NotebookRunFixture

  @BeforeAll
  fun open() {
    fixture = NotebookRunFixture()
  }

  @AfterAll
  fun close() {
    fixture.close()
  }

  @Test
  fun `run cell, run all above, run all below`() {
    // Indices 0 to 5: cell 3 raises ZeroDivisionError and cell 4 is markdown ("md:" prefix).
    val editor = fixture.open("x = 21", "print(x * 2)", "x * 2", "1/0", "md:# Title", "y = 1")
    // Running the last cell first gives it a count, which the later run below the error is
    // expected to clear.
    fixture.action(editor, "Jupyter.RunCell", 5)
    fixture.waitForCells(editor)
    assertNotNull(fixture.cells(editor)[5].executionCount)

    // Run-all-above from cell 2 runs cells 0 and 1 but not cell 2 itself, as the assertions show:
    // cell 1 prints 42 and cell 2 has no count.
    fixture.action(editor, "Jupyter.RunAllAbove", 2)
    fixture.waitForCells(editor)
    val cells = fixture.cells(editor)
    assertEquals(listOf("42\n"), cells[1].outputTexts())
    assertNotNull(cells[1].executionCount)
    assertNull(cells[2].executionCount)

    // Run-all-below from cell 2 includes cell 2, so it queues cells 2, 3, 4 and 5, and cell 3
    // raises.
    fixture.action(editor, "Jupyter.RunAllBelow", 2)
    fixture.waitForCells(editor)
    // "42" without a newline is the plain-text result of the expression x * 2, not printed stream
    // text.
    assertEquals(listOf("42"), cells[2].outputTexts())
    assertEquals(listOf("ZeroDivisionError: division by zero"), cells[3].outputTexts())
    assertEquals(ProgressStatus.STOPPED_OK, fixture.status(editor, 2))
    assertEquals(ProgressStatus.STOPPED_ERROR, fixture.status(editor, 3))
    assertNotNull(cells[2].executionTime)
    // The kernel aborts what was queued after the error: the count of the earlier run is cleared.
    assertNull(cells[5].executionCount)
    assertNull(cells[4].outputs)
  }

  @Test
  fun interrupt() {
    // The second cell sleeps for 60 s, much longer than the 30 s wait below, so only a working
    // interrupt lets the test pass.
    val editor = fixture.open("import time", "time.sleep(60)")
    fixture.action(editor, "Jupyter.RunCell", 0)
    // Running the import first means the sleep cell is the only one in flight when the interrupt
    // is sent.
    fixture.waitForCells(editor)
    fixture.action(editor, "Jupyter.RunCell", 1)
    // One second gives the kernel time to enter the sleep; the interrupt then raises
    // KeyboardInterrupt with an empty message, hence the trailing ": ".
    Thread.sleep(1000)
    fixture.action(editor, "Jupyter.InterruptKernel", 1)
    fixture.waitForCells(editor, 30)
    assertEquals(listOf("KeyboardInterrupt: "), fixture.cells(editor)[1].outputTexts())
    assertEquals(ProgressStatus.STOPPED_ERROR, fixture.status(editor, 1))
  }

  @Test
  fun `clear output at once and with wait`() {
    // The second cell relies on the import done by the first, since both run on the same kernel.
    // clear_output() removes "a" at once, while wait=True defers the clearing until the next
    // output arrives. Either way only "b\n" remains.
    val editor = fixture.open(
      "from IPython.display import clear_output\nprint('a', flush=True)\nclear_output()\nprint('b')",
      "print('a', flush=True)\nclear_output(wait=True)\nprint('b')",
    )
    fixture.action(editor, "Jupyter.RunAllBelow", 0)
    fixture.waitForCells(editor)
    assertEquals(listOf("b\n"), fixture.cells(editor)[0].outputTexts())
    assertEquals(listOf("b\n"), fixture.cells(editor)[1].outputTexts())
  }

  @Test
  fun `stream text goes into the last output of the same stream`() {
    // The pauses send the prints as separate messages. "a" and "b" go to stdout and merge into one
    // output, and "e" on stderr starts a new output. "c" starts a third output because the last
    // output is no longer stdout.
    val editor = fixture.open("import sys, time\nprint('a', flush=True)\ntime.sleep(0.3)\nprint('b', flush=True)\n" +
                              "time.sleep(0.3)\nprint('e', file=sys.stderr, flush=True)\ntime.sleep(0.3)\nprint('c')")
    fixture.action(editor, "Jupyter.RunCell", 0)
    fixture.waitForCells(editor)
    assertEquals(listOf("a\nb\n", "e\n", "c\n"), fixture.cells(editor)[0].outputTexts())
  }

  @Test
  fun `queued cells run in order`() {
    // The first cell sleeps for 0.5 s, so the other two are queued while it runs; the list records
    // the order in which they actually ran.
    val editor = fixture.open("import time\ntime.sleep(0.5)\norder = [0]", "order.append(1)", "order.append(2)\norder")
    fixture.action(editor, "Jupyter.RunAllBelow", 0)
    fixture.waitForCells(editor)
    val counts = fixture.cells(editor).map { it.executionCount!! }
    // Consecutive counts, for example 7, 8, 9, show that each queued cell ran once, in notebook
    // order.
    assertEquals(listOf(counts[0], counts[0] + 1, counts[0] + 2), counts)
    assertEquals(listOf("[0, 1, 2]"), fixture.cells(editor)[2].outputTexts())
    // After waitForCells, no cell may still be flagged as executing.
    assertTrue(fixture.cells(editor).all { !it.isExecuting })
  }
}
