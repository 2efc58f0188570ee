package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.Editor
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border

/**
 * Room around a sausage button's text; the pill itself is painted by [SausageButtonUI].
 */
@Suppress("UNUSED_PARAMETER")
internal class SausageBorder(editor: Editor) : Border {
  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {}
  override fun getBorderInsets(c: Component): Insets = Insets(2, c.height / 2 + 4, 2, c.height / 2 + 4)
  override fun isBorderOpaque(): Boolean = false
}
