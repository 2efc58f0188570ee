package org.jetbrains.plugins.notebooks.ui.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Paints a code cell's gutter stripe, carried on over the inlay of [inlayHeight] below the cell.
 */
@Suppress("UNUSED_PARAMETER")
class NotebookBelowCellCellGutterLineMarkerRenderer(
  highlighter: RangeHighlighterEx,
  inlayId: Long,
  private val inlayHeight: Int,
) : LineMarkerRenderer {
  override fun paint(editor: Editor, g: Graphics, r: Rectangle) {
    g.color = editor.notebookAppearance.getCodeCellBackground(editor.colorsScheme)
    g.fillRect(r.x, r.y, r.width, r.height + inlayHeight)
  }
}
