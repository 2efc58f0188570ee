// Stand-in for the host IDE's API: block inlays, their renderers and the editor's InlayModel.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle

interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int

  fun calcHeightInPixels(inlay: Inlay<*>): Int

  fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
}

// A block element shown between lines: below the line of its offset, or above it when showAbove.
interface Inlay<T : EditorCustomElementRenderer> : Disposable {
  val editor: Editor
  val renderer: T
  val offset: Int
  val isRelatedToPrecedingText: Boolean
  val showAbove: Boolean
  val priority: Int
  val widthInPixels: Int
  val heightInPixels: Int
}

interface InlayModel {
  fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean,
                                                         priority: Int, renderer: T): Inlay<T>

  // Block inlays with an offset in [startOffset, endOffset], in offset order, then by priority (higher first).
  fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
}
