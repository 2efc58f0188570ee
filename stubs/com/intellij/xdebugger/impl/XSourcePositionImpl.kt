// Stand-in for the host IDE's API: a plain source position.
package com.intellij.xdebugger.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

class XSourcePositionImpl private constructor(override val file: VirtualFile, override val line: Int) : XSourcePosition {
  override fun toString() = "${file.name}:${line + 1}"

  companion object {
    @JvmStatic
    fun create(file: VirtualFile?, line: Int): XSourcePositionImpl? = file?.let { XSourcePositionImpl(it, line) }
  }
}
