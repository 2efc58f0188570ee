// Stand-in for the host IDE's API: PsiElement, PsiFile and PsiDirectory.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement : UserDataHolder {
  val parent: PsiElement?
  val children: Array<PsiElement>
  // In the file's text.
  val textRange: TextRange
  val text: String

  val containingFile: PsiFile?
    get() = parent?.containingFile
  val project: Project
    get() = containingFile!!.project
  val language: Language
    get() = containingFile!!.language
  val node: ASTNode?
    get() = null

  // The deepest element at offset (relative to this element's start).
  fun findElementAt(offset: Int): PsiElement? {
    val at = textRange.startOffset + offset
    if (at < textRange.startOffset || at >= textRange.endOffset) return null
    return children.firstNotNullOfOrNull { it.findElementAt(at - it.textRange.startOffset) } ?: this
  }
}

interface PsiFile : PsiElement {
  val viewProvider: FileViewProvider

  val virtualFile: VirtualFile
    get() = viewProvider.virtualFile

  override val parent: PsiElement?
    get() = null
  override val containingFile: PsiFile
    get() = this
  override val project: Project
    get() = viewProvider.manager.project
  override val language: Language
    get() = viewProvider.baseLanguage
}

interface PsiDirectory : PsiElement {
  val virtualFile: VirtualFile
}
