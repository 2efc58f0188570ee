// Stand-in for the host IDE's API: IconManager, icons by resource path (the SVGs are blank placeholders).
package com.intellij.ui

import com.intellij.openapi.diagnostic.Logger
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object IconManager {
  // A blank icon of the SVG's size; a missing resource is logged and gives 16x16.
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    val svg = classLoader.getResourceAsStream(path)?.use { String(it.readAllBytes()) }
    if (svg == null) Logger.getInstance(IconManager::class.java).error("Icon cannot be found in '$path'")
    fun size(name: String) = svg?.let { Regex("""<svg[^>]*\s$name="(\d+)""").find(it) }?.groupValues?.get(1)?.toInt() ?: 16
    return ImageIcon(BufferedImage(size("width"), size("height"), BufferedImage.TYPE_INT_ARGB), path)
  }


  @JvmStatic
  fun getInstance(): IconManager = this
}
