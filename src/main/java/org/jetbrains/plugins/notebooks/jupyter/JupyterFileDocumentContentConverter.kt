package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentContentConverter
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.cellNames
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** An .ipynb file's document is its cells as `#%%` text; saving writes the notebook model as nbformat JSON. */
class JupyterFileDocumentContentConverter : FileDocumentContentConverter {
  override fun accepts(file: VirtualFile): Boolean = BackedNotebookVirtualFile.takeIfBacked(file) != null

  override fun loadText(file: VirtualFile): CharSequence = notebookText(BackedNotebookVirtualFile(file).notebook)

  override fun saveBytes(file: VirtualFile, document: Document): ByteArray =
    BackedNotebookVirtualFile(file).notebook.write().toByteArray(Charsets.UTF_8)
}

/** Each cell as its marker line and its source. */
fun notebookText(notebook: JupyterNotebookBase): String = notebook.cells.joinToString("\n") { markerLine(it) + "\n" + it.source }

// A stored name is the marker the cell was written with, if it still reads as the cell's type.
private fun markerLine(cell: JupyterCell): String =
  cell.getMetadata("name")?.asText()?.takeIf { NotebookCellLines.markerType(it)?.name == cell.cellType.name }
  ?: cellNames[cell.cellType] ?: cellNames.getValue(JupyterCellType.CODE)
