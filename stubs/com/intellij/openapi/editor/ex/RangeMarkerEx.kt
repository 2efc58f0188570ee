// Stand-in for the host IDE's API: RangeMarkerEx, a range marker with an id.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.RangeMarker

interface RangeMarkerEx : RangeMarker {
  val id: Long
}
