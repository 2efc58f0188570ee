// Stand-in for the host IDE's API: color keys, text attribute keys and the editor color scheme.
package com.intellij.openapi.editor.colors

import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

class ColorKey private constructor(val externalName: String) {
  override fun toString(): String = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, ColorKey>()

    @JvmStatic
    fun find(externalName: String): ColorKey = keys.computeIfAbsent(externalName) { ColorKey(it) }
  }
}

class TextAttributesKey private constructor()

interface EditorColorsScheme {
  val defaultBackground: Color
  val defaultForeground: Color

  fun getColor(key: ColorKey): Color?
  fun setColor(key: ColorKey, color: Color?)
}

// Host-internal: the scheme new editors start with.
internal class EditorColorsSchemeImpl : EditorColorsScheme {
  private val colors = ConcurrentHashMap<ColorKey, Color>()
  override val defaultBackground: Color = Color.WHITE
  override val defaultForeground: Color = Color.BLACK

  override fun getColor(key: ColorKey): Color? = colors[key]

  override fun setColor(key: ColorKey, color: Color?) {
    if (color == null) colors.remove(key) else colors[key] = color
  }
}
