package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.editor.Editor

/** Follows one cell through edits; null once the cell is removed. */
interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

class NotebookIntervalPointerFactory private constructor(private val cellLines: NotebookCellLines) {
  /** The same pointer for the same cell, so pointers can be map keys. */
  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer = cellLines.pointers[interval.ordinal]

  companion object {
    fun get(editor: Editor): NotebookIntervalPointerFactory = NotebookIntervalPointerFactory(NotebookCellLines.get(editor))
  }
}
