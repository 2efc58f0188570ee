// Stand-in for the host IDE's API: Document, text with line offsets.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  // An empty document has no lines; otherwise one more than the line breaks.
  val lineCount: Int
  val modificationStamp: Long

  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int

  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker

  fun addDocumentListener(listener: DocumentListener)
  fun removeDocumentListener(listener: DocumentListener)
}
