package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.core.impl.file.originFile
import org.jetbrains.plugins.notebooks.editor.getIntervalPointer
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiFile
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/** The notebook's cells as of the last commit. */
fun getCells(project: Project, file: VirtualFile): List<JupyterPsiCell>? =
  (PsiManager.getInstance(project).findFile(file.originFile ?: file) as? JupyterPsiFile)?.cells

/** Each cell with the pointer that follows it in [editor]. */
fun getCellsWithPointers(project: Project, file: VirtualFile, editor: Editor): List<Pair<JupyterPsiCell, NotebookIntervalPointer>>? =
  getCells(project, file)?.mapNotNull { cell -> editor.getIntervalPointer(cell)?.let { cell to it } }

/** -1 for a cell no longer in its file. */
fun JupyterPsiCell.getCellIndex(): Int = parent.cells.indexOf(this)

fun getJupyterEditorByOriginalVirtualFile(file: VirtualFile): Editor? =
  EditorFactory.getInstance().allEditors.firstOrNull { it.virtualFile == file }

/** A notebook whose kernel language is Python; one that names no language runs on the Python kernel too. */
fun isPythonNotebook(file: VirtualFile): Boolean {
  val metadata = BackedNotebookVirtualFile.takeIfBacked(file)?.notebook?.metadata ?: return false
  val language = metadata.at("/kernelspec/language").textValue() ?: metadata.at("/language_info/name").textValue()
  return language == null || language.equals("python", ignoreCase = true)
}
