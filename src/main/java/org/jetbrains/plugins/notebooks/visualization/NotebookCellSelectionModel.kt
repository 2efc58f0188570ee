package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.editor.Editor

class NotebookCellSelectionModel(val selectedCells: List<NotebookCellLines.Interval>)

/** The cells touched by the selection, or the caret's cell. */
fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? {
  val lines = document.getLineNumber(selectionModel.selectionStart)..document.getLineNumber(selectionModel.selectionEnd)
  return NotebookCellSelectionModel(getCells(this, lines))
}
