/*
 * Runs Jupyter notebook cells from editor actions: the current cell (or the selected cells), every
 * cell above the current one, or the current cell and every cell below it. Each entry point reads
 * the notebook editor, project and cell from the action event's data context. It then pairs PSI
 * cells with interval pointers through getCellsWithPointers and passes the chosen list to
 * runCells. The file also declares the message bus topic for cell execution listeners and a helper
 * that inserts a code cell below a given cell.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.messages.Topic
import org.jetbrains.plugins.notebooks.core.api.getNotebookEditor
import org.jetbrains.plugins.notebooks.editor.getIntervalPointer
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellIndex
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellsWithPointers
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import org.jetbrains.plugins.notebooks.visualization.getCellSelectionModel

/**
 * Message bus topic that CellExecutionListener subscribers register on.
 */
val CELL_EXECUTED = Topic.create("Jupyter cell executed", CellExecutionListener::class.java)

/**
 * Returns the cells that were handed to runCells, or null when the editor, cell, pointer, project
 * or virtual file cannot be resolved.
 */
fun doRunCell(event: AnActionEvent, mode: CellRunMode = CellRunMode.RUN): List<Pair<JupyterPsiCell, NotebookIntervalPointer>>? {
  val editor = event.dataContext.getNotebookEditor() ?: return null
  val cell = event.dataContext.getJupyterCell() ?: return null
  val cellPointer = editor.getIntervalPointer(cell) ?: return null

  val project = event.dataContext.getData(PlatformDataKeys.PROJECT) ?: return null
  val jupyterVirtualFile = cell.getVirtualFile() ?: return null
  // Falls back to just the current cell only when the selection lookup returns null; an empty
  // selection yields an empty list instead.
  val selectedPsiCells = getSelectedPsiCells(event, project, jupyterVirtualFile) ?: listOf(cell to cellPointer)

  runCells(project, selectedPsiCells, editor, jupyterVirtualFile, mode)
  // The statistics event depends on the type of the cell in the event, not on how many cells ran.
  if (getCellType(event) == JupyterCellType.MARKDOWN) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.preview.markdown.cell")
  }
  return selectedPsiCells
}

/**
 * Returns null when there is no notebook editor, no selection model or no PSI cell list.
 */
private fun getSelectedPsiCells(event: AnActionEvent, project: Project, jupyterVirtualFile: VirtualFile): List<Pair<JupyterPsiCell, NotebookIntervalPointer>>? {
  val editor = event.dataContext.getNotebookEditor() ?: return null
  val document = editor.document
  val selectedCells = editor.getCellSelectionModel()?.selectedCells?.toSet() ?: return null
  // Commits the document first so the PSI cells reflect the current editor text before they are
  // paired with pointers.
  PsiDocumentManager.getInstance(project).commitDocument(document)
  val allCells = getCellsWithPointers(project, jupyterVirtualFile, editor) ?: return null
  // Keeps a PSI cell when the interval its pointer currently resolves to is among the selected
  // intervals.
  return allCells.filter { (_, pointer) -> selectedCells.contains(pointer.get()) }
}

fun doRunAllAbove(event: AnActionEvent) {
  val editor = event.dataContext.getNotebookEditor() ?: return
  val (project, cell, jupyterVirtualFile) = event.getJupyterExecutionData() ?: return
  if (cell == null) return
  val allCells = getCellsWithPointers(project, jupyterVirtualFile, editor) ?: return
  // Stops before the current cell, so it is excluded; if the cell is not in the list, every cell
  // runs.
  val takeCells = allCells.takeWhile { it.first != cell }
  runCells(project, takeCells, editor, jupyterVirtualFile)
}

fun doRunAllBelow(event: AnActionEvent) {
  val editor = event.dataContext.getNotebookEditor() ?: return
  val (project, cell, jupyterVirtualFile) = event.getJupyterExecutionData() ?: return
  val allCells = getCellsWithPointers(project, jupyterVirtualFile, editor) ?: return
  // Unlike the "above" variant, this includes the current cell. With 5 cells and the current one
  // at index 2, subList(2, 5) runs cells 2, 3 and 4.
  val takeCellsIndex = allCells.indexOfFirst { it.first == cell }
  if (takeCellsIndex < 0) return
  val takeCells = allCells.subList(takeCellsIndex, allCells.size)
  runCells(project, takeCells, editor, jupyterVirtualFile)
}

/**
 * Inserts at the index after this cell, so the new code cell lands directly below it.
 */
fun JupyterPsiCell.insertCellBelow(e: AnActionEvent) = insertCell(e, getCellIndex() + 1, NotebookCellLines.CellType.CODE)
