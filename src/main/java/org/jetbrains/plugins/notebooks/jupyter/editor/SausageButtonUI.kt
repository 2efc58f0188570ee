/*
 * Paints a button as one segment of a pill-shaped row: on each update it takes colours from the
 * editor's notebook appearance and fills a background whose rounded ends depend on the button's
 * place among its parent's children. It then lets the basic button UI draw the text and icon over
 * that background. installUI sets the border, hand cursor and small label font before the base
 * setup runs.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.Editor
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicButtonUI
import org.jetbrains.plugins.notebooks.ui.visualization.getNotebookAppearance

internal class SausageButtonUI(
  private val editor: Editor,
) : BasicButtonUI() {
  override fun update(g: Graphics, c: JComponent) {
    val appearance = getNotebookAppearance(editor)
    c.background = appearance.getSausageButtonAppearanceBackgroundColor(editor.colorsScheme)
    c.foreground = appearance.getSausageButtonAppearanceForegroundColor(editor.colorsScheme)

    g.color = c.background

    val x1 = 0
    val y1 = 0
    val width = c.width
    val height = c.height
    val parent = c.parent

    val array = parent?.components
    // Half the height, so each end cap is a half circle as tall as the button; for example, a 20px
    // high button gets 10px caps.
    val radius = height / 2

    if (array != null && array.size > 1) {
      if (array[0] == c) { // first
        // First child: the arc sweeps from 90 to 270 degrees for a left cap, and the rectangle
        // starts at the cap's centre so the right edge stays square.
        g.fillRect(x1 + radius, y1, width, height)
        g.fillArc(x1, y1, height, height, 90, 180)
      }
      else if (array[array.size - 1] == c) { // last
        g.fillRect(x1, y1, width - radius, height)
        g.fillArc(x1 + width - height, y1, height, height, -90, 180)
      }
      else { // middle
        g.fillRect(x1, y1, width, height)
      }
    }
    else {
      // A lone button, or one with no parent, gets both ends rounded.
      g.fillRoundRect(x1, y1, width, height, height, height) // single
    }

    paint(g, c)
  }

  override fun installUI(c: JComponent) {
    c.border = SausageBorder(editor)
    c.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    c.font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)

    super.installUI(c)
  }
}
