/*
 * Opens the Jupyter console for a notebook whose kernel has already run a cell. It checks that
 * code typed in the console runs on that same kernel: x set in the notebook gives 42 in the
 * console. The console keeps its history as a temporary notebook, and each snippet it runs becomes
 * a cell there. The first history cell's output mentions IPython. Blank input adds no cell, and
 * the notebook itself keeps its single cell.
 */
package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.openapi.components.service
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.onEdt
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.outputTexts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterConsoleViewTest {
  @Test
  fun `code executed in the console runs on the notebook's kernel`(): Unit = NotebookRunFixture().use { fixture ->
    val editor = fixture.open("x = 21")
    fixture.action(editor, "Jupyter.RunCell", 0)
    fixture.waitForCells(editor)

    // The console is opened on the EDT for the notebook's file.
    val console = onEdt { service<JupyterConsoleService>().openConsole(fixture.project, editor.virtualFile!!) }
    val history = console.tempNotebookVirtualFile!!
    // Waits while any history cell is executing, then up to 60 s for the last cell to show output,
    // then lets pending EDT work run.
    fun waitForHistory() {
      while (onEdt { getNotebook(history).cells.any { it.isExecuting } }) Thread.sleep(50)
      // The output can come after the execute reply that ends isExecuting.
      val deadline = System.currentTimeMillis() + 60_000
      while (onEdt { getNotebook(history).cells.last().outputTexts().isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(50)
      repeat(3) { onEdt {} }
    }
    waitForHistory()
    assertTrue(getNotebook(history).cells.single().outputTexts().single().contains("IPython"))

    onEdt { console.executeCode("x * 2") }
    // Whitespace-only input; the count of two history cells below shows it added no cell.
    onEdt { console.executeCode("   ") }
    waitForHistory()
    val cells = getNotebook(history).cells
    // Two cells: the startup cell and the one for "x * 2".
    assertEquals(2, cells.size)
    assertEquals("x * 2", cells[1].source.toString())
    // "42" without a newline is the expression's plain-text result; x is 21 from the notebook's
    // run.
    assertEquals(listOf("42"), cells[1].outputTexts())
    assertEquals(1, fixture.cells(editor).size)
  }
}
