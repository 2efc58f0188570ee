// Stand-in for the host IDE's API: IElementType, the type of a syntax tree node.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IElementType(val debugName: String, val language: Language?) {
  override fun toString(): String = debugName
}
