// Stand-in for the host IDE's API: (Python support) a Python string literal in the PSI.
package com.jetbrains.python.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PyStringElement : PsiElement {
  // The text between the quotes, relative to the element's start.
  val contentRange: TextRange
}
