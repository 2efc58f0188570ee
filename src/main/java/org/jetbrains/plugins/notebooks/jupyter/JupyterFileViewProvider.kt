/*
 * Gives the notebook a single PSI file and keeps the notebook model in step with the document
 * text. Construction parses once and records the cell pointers while the text still mirrors the
 * model. Each later contentsSynchronized re-parses and then rebuilds the model's cell list. Cells
 * are matched to old model cells by interval pointer: matched cells are updated in place and
 * unmatched ones are built fresh.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.core.api.psi.NotebookASTCellMapper
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellBuilder
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiFile
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/** The notebook's PSI; each commit re-parses it and brings the notebook model up to the text. */
class JupyterFileViewProvider(manager: PsiManager, file: VirtualFile, eventSystemEnabled: Boolean) :
  FileViewProvider(manager, file, eventSystemEnabled) {
  override val baseLanguage: Language get() = JupyterLanguage

  private val psiFile = JupyterPsiFile(this)
  /**
   * Null when the provider has no document; then no parse or model update ever happens.
   */
  private val cellLines = document?.let { NotebookCellLines[it] }

  // The pointers of the model's cells, in the model's order, as of the last commit. Made before any edit (the
  // document text is the model's), so the i-th pointer is the i-th cell.
  private var modelPointers: List<NotebookIntervalPointer> = cellLines?.pointers.orEmpty()

  init {
    cellLines?.let { psiFile.reparse(it) }
  }

  /**
   * Any other language gets null.
   */
  override fun getPsi(target: Language): PsiFile? = psiFile.takeIf { target == JupyterLanguage }

  override fun contentsSynchronized() {
    val cellLines = cellLines ?: return
    // Re-parse first: updateModel reads psiFile.cells and pairs them by index with the current
    // pointers.
    psiFile.reparse(cellLines)
    updateModel(cellLines)
  }

  private fun updateModel(cellLines: NotebookCellLines) {
    // Without a mapper that supports this file, the model is left unchanged.
    @Suppress("UNCHECKED_CAST")
    val mapper = NotebookASTCellMapper.forFile(virtualFile) as? NotebookASTCellMapper<JupyterCell, JupyterCellBuilder, JupyterCellType>
                 ?: return
    val notebook = BackedNotebookVirtualFile(virtualFile).notebook
    // zip stops at the shorter list, so surplus pointers or cells get no entry in the map.
    val modelCells = modelPointers.zip(notebook.cells).toMap()
    // Indexed by PSI cell position, so PSI cells and intervals must agree in number and order.
    val pointers = cellLines.pointers
    notebook.setCells(psiFile.cells.mapIndexed { i, psiCell ->
      val marker = psiCell.marker
      val type = marker?.let { mapper.getCellType(it.elementType) } ?: JupyterCellType.CODE
      // A pointer that survived the edit finds its old cell, and new intervals miss. For example,
      // inserting a cell between cells 0 and 1 gives three pointers with a new middle one, so only
      // that one is built.
      val cell = modelCells[pointers[i]]
      if (cell != null) {
        cell.cellType = type
        cell.source = psiCell.source.text
        // Whatever the mapper returns is what goes into the list.
        if (marker != null) mapper.onUpdateCallback(cell, marker) else cell
      }
      else {
        val builder = notebook.cellBuilder(type).apply { source = psiCell.source.text }
        (if (marker != null) mapper.onBuildCallback(builder, marker) else builder).build()
      }
    })
    // The next commit pairs its old pointers with this new cell list, which has the same order.
    modelPointers = pointers
  }
}
