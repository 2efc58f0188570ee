/*
 * Unit tests of the nbformat cell model on a one-cell notebook parsed with
 * JupyterNotebookBase.read. They cover typed output objects, switching the cell type, the
 * default-name rule for metadata, the collapsed flag, and reassigning outputs. They also cover
 * source stored as a list of lines and execution start and end timestamps. JUnit 5 creates a new
 * test instance per method by default. Each test therefore gets a freshly parsed notebook, and one
 * test's changes to the cell do not reach another.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.node.TextNode
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata.createExecutionMetadata
import org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata.parseExecutionMetadata
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.StatusDateTimeStamp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

class JupyterCellBaseTest {
  private val notebook = JupyterNotebookBase.read("""
    {"cells": [{"cell_type": "code", "execution_count": 3, "metadata": {},
                "outputs": [{"output_type": "stream", "name": "stdout", "text": ["hi\n"]}], "source": "print('hi')"}],
     "metadata": {}, "nbformat": 4, "nbformat_minor": 4}
  """)
  private val cell = notebook.cells[0]

  @Test
  fun `stored outputs are read`() {
    // The stored stream text is a list of line strings, and it is read back as that list.
    assertEquals(listOf("hi\n"), (cell.outputs!!.outputs.single() as JupyterStreamOutput).text)
  }

  @Test
  fun `cell type switch drops count and outputs, switching back resets them`() {
    // The cell starts with count 3 and one output. As markdown it holds neither; switched back to
    // code it gets a null count and an empty outputs array, not the old values.
    cell.cellType = JupyterCellType.MARKDOWN
    assertNull(cell.executionCount)
    assertNull(cell.outputs)
    cell.cellType = JupyterCellType.CODE
    assertNull(cell.executionCount)
    assertEquals(0, cell.outputs!!.json.size())
  }

  @Test
  fun `default names are not stored`() {
    // A bare "#%%" counts as the default name and is not stored. A custom name is stored, and
    // setting the default again removes the key.
    cell.setMetadata("name", TextNode.valueOf("#%%"))
    assertFalse("name" in cell.keys)
    cell.setMetadata("name", TextNode.valueOf("#%% load data"))
    assertEquals("#%% load data", cell.getMetadata("name")!!.asText())
    cell.setMetadata("name", TextNode.valueOf("#%%"))
    assertFalse("name" in cell.keys)
  }

  @Test
  fun `a cell without the collapsed flag is not collapsed`() {
    // The cell's metadata has no collapsed key, and that absence must read as false.
    assertFalse(cell.collapsed)
  }

  @Test
  fun `assigned outputs replace the stored ones`() {
    val outputs = cell.outputs!!
    // Assigning the same list back must replace the stored outputs, not append to them, so there
    // is still one.
    outputs.outputs = outputs.outputs
    assertEquals(1, outputs.json.size())
  }

  @Test
  fun `source is kept as lines`() {
    // The setter splits after each newline and keeps it on every line but the last: "a = 1\nb = 2"
    // becomes ["a = 1\n", "b = 2"], and the getter joins the lines back.
    cell.source = "a = 1\nb = 2"
    assertEquals(jackson.readTree("""["a = 1\n", "b = 2"]"""), jackson.readTree(cell.asJson().toString())["source"])
    assertEquals("a = 1\nb = 2", cell.source)
  }

  @Test
  fun `execution time is written and parsed back`() {
    // A nonzero fraction of a second, so the round trip must keep sub-second digits.
    val start = LocalDateTime.of(2024, 5, 1, 10, 0, 0, 123456000)
    val end = start.plusSeconds(5)
    // createExecutionMetadata builds the metadata node and parseExecutionMetadata must return the
    // same start and end pair.
    assertEquals(start to end, parseExecutionMetadata(createExecutionMetadata(start, end)))
    // StatusDateTimeStamp is built as (start, end), and the assertions expect
    // previousStatusDateTime to be start and statusStartDateTime to be end.
    cell.executionTime = StatusDateTimeStamp(start, end)
    assertEquals(start, cell.executionTime!!.previousStatusDateTime)
    assertEquals(end, cell.executionTime!!.statusStartDateTime)
  }

  @Test
  fun `a malformed timestamp reads as no execution time`() {
    // The start value cannot be parsed, and the whole result is expected to be null even though
    // the end value is well formed.
    val node = jackson.readTree("""{"start_time": "yesterday", "end_time": "2024-05-01T10:00:05.000000Z"}""")
    assertNull(parseExecutionMetadata(node))
  }
}
