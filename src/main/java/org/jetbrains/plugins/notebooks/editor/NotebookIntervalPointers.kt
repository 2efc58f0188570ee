package org.jetbrains.plugins.notebooks.editor

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory

// A value of extension type, so callers may write both `editor.getAllIntervalPointers()` and
// `getAllIntervalPointers(editor)`.
val getAllIntervalPointers: Editor.() -> List<NotebookIntervalPointer> = {
  val factory = NotebookIntervalPointerFactory.get(this)
  NotebookCellLines.get(this).intervals.map { factory.create(it) }
}

/** The pointer of the cell holding [cell]'s first line; the PSI must be committed. */
fun Editor.getIntervalPointer(cell: PsiElement): NotebookIntervalPointer? {
  val line = document.getLineNumber(cell.textRange.startOffset)
  val interval = NotebookCellLines.get(this).intervals.firstOrNull { line in it.lines } ?: return null
  return NotebookIntervalPointerFactory.get(this).create(interval)
}
