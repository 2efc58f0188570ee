// Stand-in for the host IDE's API: an editor's caret, selection, scrolling and settings, positions and kinds.
package com.intellij.openapi.editor

data class LogicalPosition(val line: Int, val column: Int)

enum class EditorKind { UNTYPED, MAIN_EDITOR, DIFF }

enum class ScrollType { MAKE_VISIBLE }

interface Caret {
  val editor: Editor
  val offset: Int
}

// The stand-in editor has one caret.
interface CaretModel {
  val currentCaret: Caret
  val offset: Int
  val logicalPosition: LogicalPosition

  fun moveToOffset(offset: Int)
}

// The stand-in makes no selections: the empty selection at the caret.
interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
}

interface ScrollingModel {
  fun scrollToCaret(scrollType: ScrollType)
}

class EditorSettings {
  var isLineNumbersShown: Boolean = false
  var isLineMarkerAreaShown: Boolean = true
}
