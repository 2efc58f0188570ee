// Stand-in for the host IDE's API: the editor's markup model, range highlighters and gutter line markers.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import java.awt.Graphics
import java.awt.Rectangle

enum class HighlighterTargetArea { LINES_IN_RANGE }

class TextAttributes

fun interface LineMarkerRenderer {
  fun paint(editor: Editor, g: Graphics, r: Rectangle)
}

interface RangeHighlighter : RangeMarker {
  val layer: Int
  val targetArea: HighlighterTargetArea
  var lineMarkerRenderer: LineMarkerRenderer?
}

interface MarkupModel {
  val allHighlighters: Array<RangeHighlighter>
}
