// Stand-in for the host IDE's API: FileViewProvider, the PSI of one VirtualFile, built from its document.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

abstract class FileViewProvider(val manager: PsiManager, val virtualFile: VirtualFile, eventSystemEnabled: Boolean) :
  UserDataHolderBase() {
  // The document's stamp when the PSI was last synchronized.
  @Volatile
  internal var committedStamp: Long = document?.modificationStamp ?: 0

  abstract val baseLanguage: Language

  val document: Document?
    get() = FileDocumentManager.getInstance().getDocument(virtualFile)

  // The document's text.
  val contents: CharSequence
    get() = document?.charsSequence ?: ""

  abstract fun getPsi(target: Language): PsiFile?

  // Called by PsiDocumentManager.commitDocument after the document changed.
  open fun contentsSynchronized() {}
}

// The view provider of files no factory claims: one PSI file that reads the current contents.
class SingleRootFileViewProvider(manager: PsiManager, virtualFile: VirtualFile, eventSystemEnabled: Boolean, override val baseLanguage: Language) :
  FileViewProvider(manager, virtualFile, eventSystemEnabled) {
  private val psiFile = PsiPlainTextFile(this)

  override fun getPsi(target: Language): PsiFile? = psiFile.takeIf { target == baseLanguage }
}

object PlainTextLanguage : Language("TEXT")

private class PsiPlainTextFile(override val viewProvider: FileViewProvider) : UserDataHolderBase(), PsiFile {
  override val children: Array<PsiElement> get() = emptyArray()
  override val text: String get() = viewProvider.contents.toString()
  override val textRange: TextRange get() = TextRange(0, viewProvider.contents.length)
}
