// Stand-in for the host IDE's API: document and editor factory listeners and events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import java.util.EventListener

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}

// The text at [offset, offset + oldLength) replaced by newFragment.
class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface EditorFactoryListener : EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)
