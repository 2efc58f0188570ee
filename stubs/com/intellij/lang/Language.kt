// Stand-in for the host IDE's API: Language and ASTNode.
package com.intellij.lang

import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

abstract class Language protected constructor(val id: String) {
  open val displayName: String
    get() = id

  // The registered file type declared for this language.
  open val associatedFileType: LanguageFileType?
    get() = FileTypeRegistry.getInstance().registeredFileTypes.filterIsInstance<LanguageFileType>().firstOrNull { it.language == this }

  override fun toString(): String = "Language: $id"
}

interface ASTNode {
  val elementType: IElementType
  val text: String
  val textRange: TextRange
  val psi: PsiElement?
}
