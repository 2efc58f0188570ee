/*
 * Checks that cell pointers keep pointing at their cells while the document is edited. An inserted
 * cell shifts the ordinals of later cells. A removed cell's pointer gives null. Pointers to
 * untouched cells stay the same objects.
 */
package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.editor.impl.DocumentImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class NotebookIntervalPointerTest {
  @Test
  fun `pointers follow their cells across an insert and a removal`() {
    val document = DocumentImpl("#%%\na = 1\n#%% md\n# Title\n#%% raw\nraw")
    val lines = NotebookCellLines[document]
    val (code, markdown, raw) = lines.pointers.toList()

    // A new cell between the code and the markdown cell.
    document.insertString(document.getLineStartOffset(2), "#%%\nb = 2\n")
    assertEquals(listOf(0, 2, 3), listOf(code, markdown, raw).map { it.get()!!.ordinal })
    assertEquals(NotebookCellLines.CellType.MARKDOWN, markdown.get()!!.type)
    val inserted = lines.pointers[1]

    // The markdown cell removed with its marker line.
    document.deleteString(document.getLineStartOffset(4), document.getLineStartOffset(6))
    assertNull(markdown.get())
    assertEquals(listOf(0, 1, 2), listOf(code, inserted, raw).map { it.get()!!.ordinal })
    assertSame(raw, lines.pointers[2])
    assertEquals(4..5, raw.get()!!.lines)
  }
}
