// Stand-in for the host IDE's API: DocumentListener and DocumentEvent.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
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
