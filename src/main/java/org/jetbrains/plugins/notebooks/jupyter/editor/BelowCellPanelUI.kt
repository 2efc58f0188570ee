/*
 * Fixes the below-cell panel's height and paints its background. The preferred width comes from
 * the base class, and the height is the customHeight supplied by the controller. The code-cell
 * background is filled only for BetweenCodeCells and CodeCellToTextCell, which are the kinds with
 * a code cell above. The kind is read through a function on every paint, so changes made by the
 * controller appear without a new UI.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.ui.visualization.notebookAppearance
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayController

class BelowCellPanelUI(
  editor: EditorImpl,
  private val belowCellBorderKind: () -> BelowCellBorderKind,
  controller: NotebookCellInlayController,
  private val customHeight: Int
) : CellBorderPanelUIBase(editor, controller) {
  override fun getPreferredSize(c: JComponent): Dimension =
    Dimension(super.getPreferredSize(c).width, customHeight)

  override fun paintBackground(g: Graphics, c: JComponent) {
    val codeCellBackgroundColor = editor.notebookAppearance.getCodeCellBackground(editor.colorsScheme)
    g.color = codeCellBackgroundColor

    when (belowCellBorderKind()) {
      is BetweenCodeCells, is CodeCellToTextCell -> {
        // In a mirrored diff editor the fill starts 18 px left of the origin and is widened by the
        // same amount, so the painted area still reaches rectangleWidth.
        val mirroredOffset = 18
        if (editor.isMirrored && editor.editorKind == EditorKind.DIFF) {
          g.fillRect(-mirroredOffset, 0, rectangleWidth + mirroredOffset, c.height)
        }
        else {
          g.fillRect(0, 0, rectangleWidth, c.height)
        }
      }
      else -> {}
    }
  }

}
