// Stand-in for the host IDE's API: ASTNode, a node of a file's syntax tree.
package com.intellij.lang

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

interface ASTNode {
  val elementType: IElementType
  val text: String
  val textRange: TextRange
  val psi: PsiElement?
}
