// Stand-in for the host IDE's API: MarkupModelEx and RangeHighlighterEx.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.Consumer

interface RangeHighlighterEx : RangeHighlighter, RangeMarkerEx

interface MarkupModelEx : MarkupModel {
  // The highlighter goes through changeAttributesAction before it is added.
  fun addRangeHighlighterAndChangeAttributes(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                             targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                             changeAttributesAction: Consumer<in RangeHighlighterEx>?): RangeHighlighterEx
}
