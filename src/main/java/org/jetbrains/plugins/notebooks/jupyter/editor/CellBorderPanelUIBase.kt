package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicPanelUI
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayController

/**
 * The UI of a panel drawn at a cell's border: as wide as the editor's text area, with its
 * background painted by [paintBackground] before the children.
 */
@Suppress("UNUSED_PARAMETER")
abstract class CellBorderPanelUIBase(protected val editor: EditorImpl, controller: NotebookCellInlayController) : BasicPanelUI() {
  protected val rectangleWidth: Int
    get() = editor.contentComponent.width

  override fun getPreferredSize(c: JComponent): Dimension = Dimension(rectangleWidth, c.layout?.preferredLayoutSize(c)?.height ?: 0)

  abstract fun paintBackground(g: Graphics, c: JComponent)

  override fun update(g: Graphics, c: JComponent) {
    paintBackground(g, c)
    paint(g, c)
  }
}
