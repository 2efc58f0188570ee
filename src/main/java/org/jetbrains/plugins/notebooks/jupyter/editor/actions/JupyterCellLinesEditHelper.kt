/*
 * Builds the text inserted for notebook cells in percent format, where each cell opens with a
 * "#%%" header line, followed by md or raw for those cell types.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.actions

import org.jetbrains.plugins.notebooks.core.api.actions.NotebookCellLinesEditHelper
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

class JupyterCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String {
    val source = notebookCellsContents.rawText
    val copiedIntervals = notebookCellsContents.copiedIntervals
    val firstInterval = copiedIntervals?.firstOrNull()
    val hasTopLine = firstInterval?.markers?.hasTopLine == true
    // Text is kept as it is when the first copied interval already had a top marker line or the
    // text starts with a header, so no second header is added. Otherwise, for example, "x = 1"
    // with no intervals becomes "#%%\nx = 1", a code cell.
    return if (hasTopLine || hasHeader(source)) {
      source
    } else {
      val type = firstInterval?.type ?: NotebookCellLines.CellType.CODE
      makeCell(source, type)
    }
  }
  override fun makeCell(source: String, cellType: NotebookCellLines.CellType) = when (cellType) {
    NotebookCellLines.CellType.CODE -> "#%%\n" + source
    NotebookCellLines.CellType.MARKDOWN -> "#%% md\n" + source
    NotebookCellLines.CellType.RAW -> "#%% raw\n" + source
  }
  override fun isChangingCellTypeAllowed(): Boolean = true


  private fun hasHeader(source: String): Boolean = source.startsWith("#%%")
}
