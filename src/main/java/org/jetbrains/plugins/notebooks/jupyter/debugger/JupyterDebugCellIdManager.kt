/*
 * Project service that remembers, per notebook, where the cell last prepared for debugging starts,
 * and numbers debug runs. updatePositions stores the cell's start position, replacing the
 * notebook's previous one, and getCellPosition reads it back when notebook lines are converted to
 * cell lines. generateCellId hands out increasing ids from one counter.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellPositionForJupyterCell
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/**
 * Ids of debugged cell runs, and where the cell being debugged in each notebook starts.
 */
class JupyterDebugCellIdManager {
  /**
   * One entry per backed notebook; when no position is found for a cell, the previous entry stays.
   */
  private val cellPositions = ConcurrentHashMap<BackedNotebookVirtualFile, CellSourcePosition>()
  private val lastCellId = AtomicInteger()

  @Suppress("UNUSED_PARAMETER")
  fun updatePositions(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cell: JupyterPsiCell) {
    getCellPositionForJupyterCell(notebookVirtualFile.file, cell)?.let { cellPositions[notebookVirtualFile] = it }
  }

  /**
   * A file that isn't a backed notebook gives null, as does a notebook with no stored position.
   */
  fun getCellPosition(notebookFile: VirtualFile): CellSourcePosition? =
    BackedNotebookVirtualFile.takeIfBacked(notebookFile)?.let { cellPositions[it] }

  /**
   * Ids count up from cell-1 across all notebooks of the project, whatever the cell.
   */
  @Suppress("UNUSED_PARAMETER")
  fun generateCellId(cell: JupyterPsiCell): String = "cell-${lastCellId.incrementAndGet()}"

  companion object {
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.service()
  }
}
