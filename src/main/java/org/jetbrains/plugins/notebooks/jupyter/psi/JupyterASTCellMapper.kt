/*
 * Maps the marker elements of Jupyter notebook files to nbformat cell types and keeps each cell's
 * "name" metadata equal to its marker's text. isSupported limits the mapper to files of
 * JupyterFileType. getCellType picks CODE, RAW or MARKDOWN from the marker's element type. The
 * build callback writes the name only into code cells, while the update callback writes it into
 * every cell it gets.
 */
package org.jetbrains.plugins.notebooks.jupyter.psi

import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.lang.ASTNode
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.core.api.psi.NotebookASTCellMapper
import org.jetbrains.plugins.notebooks.jupyter.JupyterFileType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellBuilder
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType.CODE
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType.MARKDOWN
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType.RAW

class JupyterASTCellMapper : NotebookASTCellMapper<JupyterCell, JupyterCellBuilder, JupyterCellType> {

  override fun isSupported(virtualFile: VirtualFile): Boolean {
    return FileTypeRegistry.getInstance().isFileOfType(virtualFile, JupyterFileType)
  }

  /**
   * Any marker type other than the three listed falls back to CODE, so an unknown marker still
   * yields a code cell.
   */
  override fun getCellType(cellMarker: IElementType): JupyterCellType {
    return when (cellMarker) {
      JupyterTypes.CODE_MARKER -> CODE
      JupyterTypes.RAW_MARKER -> RAW
      JupyterTypes.MARKDOWN_MARKER -> MARKDOWN
      else -> CODE
    }
  }

  /**
   * Only code-cell builders get a "name" metadata entry; markdown and raw builders are returned
   * unchanged.
   */
  override fun onBuildCallback(cellBuilder: JupyterCellBuilder, cellMarker: ASTNode): JupyterCellBuilder {
    if (cellBuilder.cellType == CODE) {
      val name = TextNode.valueOf(cellMarker.text)
      cellBuilder.setMetadata("name", name)
    }

    return cellBuilder
  }

  /**
   * Unlike onBuildCallback, this sets "name" whatever the cell's type, replacing any earlier value
   * with the marker's current text.
   */
  override fun onUpdateCallback(cell: JupyterCell, cellMarker: ASTNode): JupyterCell {
    val name = TextNode.valueOf(cellMarker.text)
    cell.setMetadata("name", name)

    return cell
  }
}
