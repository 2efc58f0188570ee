/*
 * Finds the notebook line where a cell's source begins and wraps it as a cell source position.
 * Returns null when the file has no document or no position can be made.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.impl.XSourcePositionImpl
import org.jetbrains.plugins.notebooks.jupyter.debugger.CellSourcePosition
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/** Where [cell]'s source starts in [file], the notebook it is in. */
fun getCellPositionForJupyterCell(file: VirtualFile, cell: JupyterPsiCell): CellSourcePosition? {
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
  // getLineNumber gives the 0-based document line of the source's start offset.
  return XSourcePositionImpl.create(file, document.getLineNumber(cell.source.textRange.startOffset))?.let { CellSourcePosition(it) }
}
