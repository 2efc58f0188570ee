// Stand-in for the host IDE's API: RangeMarker, a range that follows its document's edits.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

interface RangeMarker : UserDataHolder {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  // False once an edit removed all of a non-empty range, or after dispose.
  val isValid: Boolean

  fun dispose()
}
