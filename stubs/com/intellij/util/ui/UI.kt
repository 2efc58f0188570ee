// Stand-in for the host IDE's API: EDT, UIUtil, JBFont (label fonts and colors from the Swing look and feel).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.SwingUtilities
import javax.swing.UIManager

object EDT {
  fun assertIsEdt() = check(SwingUtilities.isEventDispatchThread()) { "Not on the EDT: ${Thread.currentThread()}" }
}

object UIUtil {
  enum class FontSize(val scale: Float) { SMALL(0.85f) }

  fun getLabelFont(size: FontSize): Font = UIManager.getFont("Label.font").let { it.deriveFont(it.size2D * size.scale) }

  fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
}

class JBFont private constructor(font: Font) : Font(font) {
  companion object {
    fun small() = JBFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL))
  }
}
