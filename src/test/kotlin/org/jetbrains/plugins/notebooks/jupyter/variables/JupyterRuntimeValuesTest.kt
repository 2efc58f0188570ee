/*
 * Runs a pandas notebook on a real kernel and checks what the plugin reads back: variables and
 * DataFrame columns, column-name completion, folder listings and table outputs. Under the
 * per-class lifecycle, one fixture and one five-cell notebook are shared by all tests, so kernel
 * state left by one test is seen by the next. Most checks poll with waitFor, because results
 * arrive some time after a cell is run.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.pydev.ProcessDebugger.GROUP_TYPE
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import java.nio.file.Files
import javax.swing.JTable
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage.JupyterExecutionState
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.onEdt
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterPathFolderNameRetrievalService
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeEnvService
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.JupyterTableOutputComponent
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.ui.ComponentInlayRenderer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Variables, column completion, the folder service and table outputs on a real kernel. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JupyterRuntimeValuesTest {
  private lateinit var fixture: NotebookRunFixture
  private lateinit var editor: Editor

  @BeforeAll
  fun open() {
    fixture = NotebookRunFixture()
    // Cell 0 defines df and n. Cell 1 is left empty for the completion and folder checks. Cell 2
    // keeps the kernel busy for five seconds. Cells 3 and 4 show a 250-row DataFrame and one of
    // its columns.
    editor = fixture.open(
      "import pandas as pd\ndf = pd.DataFrame({'alpha': [1, 2], 'beta': [3, 4]})\nn = 5",
      "",
      "import time\ntime.sleep(5)",
      "big = pd.DataFrame({'a': range(250), 'b': [i % 7 for i in range(250)]})\nbig",
      "big['b']",
    )
  }

  @AfterAll
  fun close() {
    fixture.close()
  }

  @Test
  fun `an empty result gives no variables`() {
    val file = editor.virtualFile!!
    val accessor = JupyterVarsFrameAccessor(fixture.project, BackedNotebookVirtualFile(file))
    // An empty result string gives null, not an empty list.
    assertNull(JupyterVarsFrameExecutor(fixture.project, file).parseFrameVars("", null, accessor))
  }

  @Test
  fun `a session whose variables are not read yet has no group values`() {
    // A separate notebook gets a session but never runs, so no variables have been fetched for it.
    val file = fixture.open("n = 1").virtualFile!!
    JupyterRuntimeService.getInstance(fixture.project).getOrCreateSession(BackedNotebookVirtualFile(file))
    assertNull(fixture.project.service<JupyterRuntimeEnvService>().getXValueChildrenListInsideGroup(file, GROUP_TYPE.SPECIAL))
  }

  @Test
  fun `a DataFrame gets its columns and completion offers them`() {
    val file = editor.virtualFile!!
    // Before cell 0 has run, no columns are known, so completion inside df[" offers nothing.
    assertEquals(emptyList<String>(), complete("df[\""))
    fixture.action(editor, "Jupyter.RunCell", 0)
    fixture.waitForCells(editor)
    val values = waitFor { fixture.project.service<JupyterRuntimeEnvService>().getXValueChildrenList(file) }
    // Maps each variable's name to its value, so df and n can be looked up.
    val byName = (0 until values.size()).associate { values.getName(it) to values.getValue(it) }
    assertEquals(listOf("alpha", "beta"), (byName["df"] as DataFrameDebugValue).columns)
    assertEquals("5", (byName["n"] as PyDebugValue).value)

    // Completion is retried until the columns reach the completion service; the typed prefix al
    // then narrows the list to alpha.
    assertEquals(listOf("alpha", "beta"), waitFor { complete("df[\"").takeIf { it.isNotEmpty() } })
    assertEquals(listOf("alpha"), complete("df[\"al"))
  }

  @Test
  fun `the folder service lists a folder only while the kernel is idle`() {
    val file = editor.virtualFile!!
    val dir = Files.createTempDirectory("folders")
    Files.createFile(dir.resolve("f.txt"))
    Files.createDirectory(dir.resolve("sub"))
    val service = fixture.project.service<JupyterPathFolderNameRetrievalService>()
    fixture.action(editor, "Jupyter.RunCell", 1)
    fixture.waitForCells(editor)
    val cell = findAnyCell(file, fixture.project)
    val client = JupyterRuntimeService.getInstance(fixture.project).getSession(file)!!.kernelClient
    // The variables refresh after the run sends its own commands, so the kernel can turn busy again between the wait
    // and the question: then it is asked again once idle.
    val folders = waitFor {
      waitFor { client.executionState?.takeIf { it == JupyterExecutionState.IDLE } }
      service.getFoldersFiles(cell, file, dir.toString()).takeIf { it.isNotEmpty() }
    }
    assertEquals(mapOf("f.txt" to true, "sub" to false), folders)

    fixture.action(editor, "Jupyter.RunCell", 2)
    // Cell 2 sleeps five seconds, so once the kernel reports BUSY the listing is asked while it is
    // still busy, and it gives an empty map.
    waitFor { JupyterRuntimeService.getInstance(fixture.project).getSession(file)?.kernelClient?.executionState?.takeIf { it == JupyterExecutionState.BUSY } }
    assertEquals(emptyMap<String, Boolean>(), service.getFoldersFiles(cell, file, dir.toString()))
    // Waiting for the sleep to end leaves an idle kernel for the tests that follow.
    fixture.waitForCells(editor)
  }

  @Test
  fun `DataFrame and Series results are shown as tables`() {
    fixture.action(editor, "Jupyter.RunAllBelow", 3)
    fixture.waitForCells(editor)
    val (frame, frameRows) = table(3)
    assertEquals("250 rows × 2 columns", frame.getDimensionText())
    // Each row holds the index, then a and b; for row 1 that is 1, 1 and 1 % 7 = 1.
    assertEquals(listOf("0", "0", "0"), frameRows[0])
    assertEquals(listOf("1", "1", "1"), frameRows[1])
    val (series, seriesRows) = table(4)
    assertEquals("250 rows × 1 columns", series.getDimensionText())
    // Series row 2 holds its index 2 and the value 2 % 7 = 2.
    assertEquals(listOf("2", "2"), seriesRows[2])
  }

  /**
   * Replaces the body of cell 1 (the lines after its marker line) with text, puts the caret at the
   * end of that text, and returns the lookup strings that basic completion offers there.
   */
  private fun complete(text: String): List<String> {
    onEdt {
      val interval = NotebookCellLines.get(editor).intervals[1]
      val document = editor.document
      val start = document.getLineStartOffset(interval.lines.first + 1)
      WriteCommandAction.runWriteCommandAction(fixture.project) {
        document.replaceString(start, document.getLineEndOffset(interval.lines.last), text)
      }
      editor.caretModel.moveToOffset(start + text.length)
    }
    return CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(fixture.project, editor).map { it.lookupString }
  }

  // The table under cell [index] and its rows, once they are shown.
  private fun table(index: Int): Pair<JupyterTableOutputComponent, List<List<Any?>>> = waitFor {
    onEdt {
      // Outputs are block inlays at the end of the cell's last line; the first one that renders a
      // JupyterTableOutputComponent is used.
      val lineEnd = editor.document.getLineEndOffset(NotebookCellLines.get(editor).intervals[index].lines.last)
      val component = editor.inlayModel.getBlockElementsInRange(lineEnd, lineEnd)
        .firstNotNullOfOrNull { (it.renderer as? ComponentInlayRenderer)?.component as? JupyterTableOutputComponent }
      val table = component?.let { findTable(it) }
      // A table without rows counts as not shown yet, so waitFor polls again.
      if (table == null || table.rowCount == 0) null
      else component to (0 until table.rowCount).map { row -> (0 until table.columnCount).map { table.getValueAt(row, it) } }
    }
  }

  /**
   * Searches the component tree depth-first and returns the first JTable found, or null.
   */
  private fun findTable(c: java.awt.Component): JTable? =
    c as? JTable ?: (c as? java.awt.Container)?.components?.firstNotNullOfOrNull { findTable(it) }

  /**
   * Polls value every 100 ms until it gives a non-null result, and fails with
   * IllegalStateException once seconds have passed; with the default of 60 that is about 600
   * tries.
   */
  private fun <T : Any> waitFor(seconds: Long = 60, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
      value()?.let { return it }
      check(System.currentTimeMillis() < deadline) { "not there after $seconds s" }
      Thread.sleep(100)
    }
  }
}
