/*
 * Drops two CSV files onto a notebook editor through JupyterEditorDropHandler: one inside the
 * fixture's project folder and one in the system temporary folder. The drop lands at the start of
 * the first cell. For each file, in list order, a pandas read cell should appear right after that
 * cell. The path is relative to the project folder for the inside file and absolute for the other.
 * Both new cells should run and produce output.
 */
package org.jetbrains.plugins.notebooks.editor.handlers

import com.intellij.ide.dnd.DnDEvent
import com.intellij.openapi.editor.LogicalPosition
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.onEdt
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.outputTexts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files

class JupyterEditorDropHandlerTest {
  @Test
  fun `dropped CSV files become cells after the drop cell, and run`() = NotebookRunFixture().use { fixture ->
    val editor = fixture.open("x = 1", "x + 1")
    // The relative path expected later, data/a.csv, depends on this file sitting under
    // fixture.dir.
    val inside = fixture.dir.resolve("data/a.csv").also { Files.createDirectories(it.parent); Files.writeString(it, "a,b\n1,2\n") }
    val outside = Files.createTempFile("outside", ".csv").also { Files.writeString(it, "c\n7\n") }
    val files = listOf(inside.toFile(), outside.toFile())
    // Offers only the standard Java file-list flavor, the form AWT uses for a drag of files.
    val transferable = object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
      override fun getTransferData(flavor: DataFlavor): List<File> = files
    }
    // tryDrop runs on the EDT; a true result means the handler accepted the drop at logical
    // position (0, 0), inside the first cell.
    assertTrue(onEdt {
      JupyterEditorDropHandler(editor).tryDrop(DnDEvent(editor.contentComponent, editor.logicalPositionToXY(LogicalPosition(0, 0)), transferable))
    })
    // Waits until the inserted cells have finished running, so their outputs are present.
    fixture.waitForCells(editor)
    val cells = fixture.cells(editor)
    assertEquals(listOf("x = 1", "import pandas as pd\npd.read_csv(\"data/a.csv\")",
                        "import pandas as pd\npd.read_csv(\"${outside.toAbsolutePath()}\")", "x + 1"), cells.map { it.source.toString() })
    // pandas prints a DataFrame with its column names as a header row, so "a  b" shows that the
    // file was actually read.
    assertTrue(cells[1].outputTexts().single().contains("a  b"))
    assertTrue(cells[2].outputTexts().single().contains("c"))
  }
}
