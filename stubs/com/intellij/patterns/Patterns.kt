// Stand-in for the host IDE's API: element patterns for completion places.
package com.intellij.patterns

import com.intellij.psi.PsiElement

fun interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}

object PlatformPatterns {
  // Any PSI element.
  @JvmStatic
  fun psiElement(): ElementPattern<PsiElement> = ElementPattern { it is PsiElement }
}
