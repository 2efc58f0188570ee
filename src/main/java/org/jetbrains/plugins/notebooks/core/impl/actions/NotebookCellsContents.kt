package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.editor.Document
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** Text to insert as cells, with the intervals it was copied from (null when not copied from cells). */
data class NotebookCellsContents(val rawText: String, val copiedIntervals: List<NotebookCellLines.Interval>?)

/** Inserts [text], one or more whole cells, so that its first cell becomes cell [ordinal]. */
fun Document.insertCells(cellLines: NotebookCellLines, text: String, ordinal: Int) {
  val before = cellLines.intervals.getOrNull(ordinal)
  when {
    before != null -> insertString(getLineStartOffset(before.lines.first), text + "\n")
    textLength == 0 -> insertString(0, text)
    else -> insertString(textLength, "\n" + text)
  }
}
