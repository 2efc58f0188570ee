package org.jetbrains.plugins.notebooks.core.api.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

/**
 * Maps the cells of a notebook's PSI to its model on commit: [onBuildCallback] for a cell that is new in the text,
 * [onUpdateCallback] for one the model already holds.
 */
interface NotebookASTCellMapper<Cell, Builder, Type> {
  fun isSupported(virtualFile: VirtualFile): Boolean
  fun getCellType(cellMarker: IElementType): Type
  fun onBuildCallback(cellBuilder: Builder, cellMarker: ASTNode): Builder
  fun onUpdateCallback(cell: Cell, cellMarker: ASTNode): Cell

  companion object {
    val EP_NAME: ExtensionPointName<NotebookASTCellMapper<*, *, *>> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookASTCellMapper")

    fun forFile(virtualFile: VirtualFile): NotebookASTCellMapper<*, *, *>? = EP_NAME.extensionList.firstOrNull { it.isSupported(virtualFile) }
  }
}
