// Stand-in for the host IDE's API: UndoUtil (no undo history is kept).
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
  fun disableUndoFor(document: Document) {}
}
