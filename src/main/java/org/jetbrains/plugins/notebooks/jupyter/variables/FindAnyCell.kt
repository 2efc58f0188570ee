/*
 * Returns a notebook's first PSI cell, found under a read action. A BackedNotebookVirtualFile is
 * unwrapped to the file it backs. A missing JupyterPsiFile, or one with no cells, throws
 * IllegalStateException.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiFile

/** A cell to run notebook-wide commands through (the first one); the notebook must have one. */
fun findAnyCell(notebookFile: VirtualFile, project: Project): JupyterPsiCell = ReadAction.compute<JupyterPsiCell, RuntimeException> {
  // Any other virtual file is looked up as it is.
  val file = (notebookFile as? BackedNotebookVirtualFile)?.file ?: notebookFile
  (PsiManager.getInstance(project).findFile(file) as? JupyterPsiFile)?.cells?.firstOrNull() ?: error("No cell in $notebookFile")
}
