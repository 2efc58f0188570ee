/*
 * Gives each cell type its own element type for marker lines; marker maps
 * NotebookCellLines.CellType one to one, and because the when is exhaustive, a new cell type fails
 * to compile here.
 */
package org.jetbrains.plugins.notebooks.jupyter.psi

import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.jupyter.JupyterLanguage
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** Element types of the cell marker lines: `#%%`, `#%% md`, `#%% raw`. */
object JupyterTypes {
  val CODE_MARKER = IElementType("CODE_MARKER", JupyterLanguage)
  val MARKDOWN_MARKER = IElementType("MARKDOWN_MARKER", JupyterLanguage)
  val RAW_MARKER = IElementType("RAW_MARKER", JupyterLanguage)

  fun marker(type: NotebookCellLines.CellType): IElementType = when (type) {
    NotebookCellLines.CellType.CODE -> CODE_MARKER
    NotebookCellLines.CellType.MARKDOWN -> MARKDOWN_MARKER
    NotebookCellLines.CellType.RAW -> RAW_MARKER
  }
}
