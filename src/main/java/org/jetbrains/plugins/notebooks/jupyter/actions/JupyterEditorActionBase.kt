package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.core.api.getNotebookEditor
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.editor.actions.JupyterActionPresentationModifier
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellIndex
import org.jetbrains.plugins.notebooks.jupyter.editor.getCells
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/** An action on the caret's cell of a notebook editor. */
abstract class JupyterEditorActionBase : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.dataContext.getNotebookEditor() != null
    JupyterActionPresentationModifier.modifyPresentation(this, e)
  }
}

/** The cell at the caret of the context's notebook editor, after committing the editor's text. */
fun DataContext.getJupyterCell(): JupyterPsiCell? {
  val editor = getNotebookEditor() ?: return null
  val project = editor.project ?: return null
  PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  val offset = editor.caretModel.offset
  return getCells(project, editor.virtualFile)?.firstOrNull { offset >= it.textRange.startOffset && offset <= it.textRange.endOffset }
}

fun AnActionEvent.getJupyterCell(): JupyterPsiCell? = dataContext.getJupyterCell()

fun JupyterPsiCell.getVirtualFile(): BackedNotebookVirtualFile? =
  containingFile?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

// The caret cell's type in the notebook model. A value of extension type, so callers may write both
// `event.getCellType()` and `getCellType(event)`.
val getCellType: AnActionEvent.() -> JupyterCellType? = {
  getJupyterCell()?.let { cell -> cell.getVirtualFile()?.notebook?.cells?.getOrNull(cell.getCellIndex())?.cellType }
}

/** The project, the caret's cell and its notebook of an action event; null without a notebook editor. */
fun AnActionEvent.getJupyterExecutionData(): Triple<Project, JupyterPsiCell?, BackedNotebookVirtualFile>? {
  val editor = dataContext.getNotebookEditor() ?: return null
  val project = project ?: return null
  return Triple(project, getJupyterCell(), BackedNotebookVirtualFile(editor.virtualFile))
}
