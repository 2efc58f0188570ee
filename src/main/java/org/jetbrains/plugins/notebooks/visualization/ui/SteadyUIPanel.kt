package org.jetbrains.plugins.notebooks.visualization.ui

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.plaf.PanelUI
import com.intellij.openapi.editor.markup.TextAttributes

/**
 * A panel that keeps the UI it was made with when the look and feel changes.
 */
class SteadyUIPanel(private val steadyUi: PanelUI) : JPanel() {
  init {
    super.setUI(steadyUi)
  }

  override fun updateUI() {
    // Called by JPanel's constructor before steadyUi is set.
    @Suppress("SENSELESS_COMPARISON")
    if (steadyUi != null) super.setUI(steadyUi)
  }
}

/**
 * Shows [component] as a block inlay at [offset], as wide and high as the component wants.
 */
fun EditorImpl.addComponentInlay(component: JComponent,
                                 isRelatedToPrecedingText: Boolean,
                                 showAbove: Boolean,
                                 priority: Int,
                                 offset: Int): Inlay<*> =
  inlayModel.addBlockElement(offset, isRelatedToPrecedingText, showAbove, priority, ComponentInlayRenderer(component))!!

internal class ComponentInlayRenderer(val component: JComponent) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = component.preferredSize.width
  override fun calcHeightInPixels(inlay: Inlay<*>): Int = component.preferredSize.height

  override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
    component.bounds = targetRegion
    component.doLayout()
    component.paint(g.create(targetRegion.x, targetRegion.y, targetRegion.width, targetRegion.height))
  }
}
