/*
 * Builds a lightweight PSI tree for a notebook's text: a file holds cells, and each cell holds an
 * optional marker line and a source part. reparse is the only place where cells and text change.
 * It takes one snapshot of the document text and maps each interval from NotebookCellLines to
 * offsets, so every element's text is a substring of that snapshot. Both fields are volatile and
 * each is replaced whole, so readers on other threads see a complete list.
 */
package org.jetbrains.plugins.notebooks.jupyter.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** The PSI of a notebook's `#%%` text: one [JupyterPsiCell] per cell, rebuilt on every commit. */
class JupyterPsiFile(override val viewProvider: FileViewProvider) : UserDataHolderBase(), PsiFile {
  @Volatile
  var cells: List<JupyterPsiCell> = emptyList()
    private set

  @Volatile
  override var text: String = ""
    private set

  override val children: Array<PsiElement> get() = cells.toTypedArray()
  override val textRange: TextRange get() = TextRange(0, text.length)

  /** Parses the document's current text into cells, by the lines [cellLines] finds. */
  fun reparse(cellLines: NotebookCellLines) {
    // Without a document there is nothing to read, and the previous cells and text stay as they
    // were.
    val document = viewProvider.document ?: return
    text = document.text
    cells = cellLines.intervals.map { interval ->
      val start = document.getLineStartOffset(interval.lines.first)
      // getLineEndOffset stops before the line break, so a cell's range ends before its last
      // newline.
      val end = document.getLineEndOffset(interval.lines.last)
      val cell = JupyterPsiCell(this, TextRange(start, end), text.substring(start, end))
      val sourceStart = if (!interval.markers.hasTopLine) start
                        else if (interval.lines.last > interval.lines.first) document.getLineStartOffset(interval.lines.first + 1)
                        else end
      if (interval.markers.hasTopLine) {
        val markerEnd = document.getLineEndOffset(interval.lines.first)
        cell.marker = JupyterPsiMarker(cell, JupyterTypes.marker(interval.type), TextRange(start, markerEnd), text.substring(start, markerEnd))
      }
      // source is set for every cell, which the lateinit field in JupyterPsiCell needs before it
      // can be read.
      cell.source = JupyterPsiSource(cell, TextRange(sourceStart, end), text.substring(sourceStart, end))
      cell
    }
  }
}

/** One cell: its marker line (null for text before the first marker) and its source. */
class JupyterPsiCell(override val parent: JupyterPsiFile, override val textRange: TextRange, override val text: String) :
  UserDataHolderBase(), PsiElement {
  var marker: JupyterPsiMarker? = null
    internal set
  lateinit var source: PsiElement
    internal set

  override val children: Array<PsiElement> get() = listOfNotNull(marker, source).toTypedArray()
}

class JupyterPsiMarker(override val parent: PsiElement, override val elementType: IElementType,
                       override val textRange: TextRange, override val text: String) : UserDataHolderBase(), PsiElement, ASTNode {
  override val children: Array<PsiElement> get() = emptyArray()
  /**
   * The marker is its own AST node and its own PSI element.
   */
  override val node: ASTNode get() = this
  override val psi: PsiElement get() = this
}

class JupyterPsiSource(override val parent: PsiElement, override val textRange: TextRange, override val text: String) :
  UserDataHolderBase(), PsiElement {
  override val children: Array<PsiElement> get() = emptyArray()
}
