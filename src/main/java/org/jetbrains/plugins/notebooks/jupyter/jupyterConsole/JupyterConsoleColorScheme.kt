package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

/**
 * The console input's scheme: the history's scheme with the console's own colors set on top, so setting them leaves
 * the history's scheme unchanged.
 */
class JupyterConsoleColorScheme(private val delegate: EditorColorsScheme) : EditorColorsScheme by delegate {
  private val colors = ConcurrentHashMap<ColorKey, Color>()

  override fun getColor(key: ColorKey): Color? = colors[key] ?: delegate.getColor(key)

  override fun setColor(key: ColorKey, color: Color?) {
    if (color == null) colors.remove(key) else colors[key] = color
  }
}
