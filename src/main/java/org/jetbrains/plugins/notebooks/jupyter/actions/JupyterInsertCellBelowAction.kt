/*
 * Inserts empty cells through the language's edit helper, then commits and moves the caret into
 * the new cell.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookCellLinesEditHelper
import org.jetbrains.plugins.notebooks.core.api.getNotebookEditor
import org.jetbrains.plugins.notebooks.core.impl.actions.insertCells
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/**
 * Does nothing when the context has no notebook cell at the caret.
 */
class JupyterInsertCellBelowAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    e.getJupyterCell()?.insertCellBelow(e)
  }
}

/** Inserts an empty cell of [type] so that it becomes cell [index], commits, and puts the caret into it. */
fun insertCell(e: AnActionEvent, index: Int, type: NotebookCellLines.CellType) {
  val editor = e.dataContext.getNotebookEditor() ?: return
  val project = editor.project ?: return
  // Stops when the file's language has no registered edit helper.
  val text = NotebookCellLinesEditHelper[editor]?.makeCell("", type) ?: return
  // The insertion is one named, undoable command.
  WriteCommandAction.writeCommandAction(project).withName(JupyterBundle.message("jupyter.insert.cell.command")).run<Exception> {
    // The cell lines are read before the insertion, so index counts the cells as they were.
    editor.document.insertCells(NotebookCellLines[editor], text, index)
  }
  // Commits so that the PSI matches the new text.
  PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  // After the commit, interval index is the new cell, and the caret goes to the end of its last
  // line.
  NotebookCellLines[editor].intervals.getOrNull(index)?.let { editor.caretModel.moveToOffset(editor.document.getLineEndOffset(it.lines.last)) }
}
