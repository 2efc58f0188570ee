// Stand-in for the host IDE's API: RangeMarkerEx, MarkupModelEx, RangeHighlighterEx and the gutter (records its text annotations).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.Consumer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface RangeMarkerEx : RangeMarker {
  val id: Long
}

interface RangeHighlighterEx : RangeHighlighter, RangeMarkerEx

interface MarkupModelEx : MarkupModel {
  // The highlighter goes through changeAttributesAction before it is added.
  fun addRangeHighlighterAndChangeAttributes(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                             targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                             changeAttributesAction: Consumer<in RangeHighlighterEx>?): RangeHighlighterEx
}

class EditorGutterComponentEx internal constructor() : JComponent() {
  private val textAnnotations = CopyOnWriteArrayList<TextAnnotationGutterProvider>()

  fun registerTextAnnotation(provider: TextAnnotationGutterProvider) {
    textAnnotations += provider
  }

  /**
   * Only empties the list; the host also tells each provider that the gutter closed.
   */
  fun closeAllAnnotations() = textAnnotations.clear()
}
