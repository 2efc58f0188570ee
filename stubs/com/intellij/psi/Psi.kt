// Stand-in for the host IDE's API: PSI elements and files, view providers, PsiManager, PsiDocumentManager.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx
import java.util.concurrent.ConcurrentHashMap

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

  /**
   * Null in this stub, whereas the IDE's PsiFile gives its containing directory as its parent.
   */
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

interface FileViewProviderFactory {
  fun createFileViewProvider(file: VirtualFile, language: Language?, manager: PsiManager, eventSystemEnabled: Boolean): FileViewProvider
}

abstract class PsiManager {
  abstract val project: Project

  abstract fun findViewProvider(file: VirtualFile): FileViewProvider?

  abstract fun findFile(file: VirtualFile): PsiFile?

  abstract fun findDirectory(file: VirtualFile): PsiDirectory?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManagerEx.getInstanceEx(project)
  }
}

class PsiDocumentManager private constructor(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun getDocument(file: PsiFile): Document? = file.viewProvider.document

  // True when no PSI was made yet, or it saw the document's last change.
  fun commitDocument(document: Document) {
    val provider = viewProvider(document) ?: return
    if (provider.committedStamp == document.modificationStamp) return
    provider.committedStamp = document.modificationStamp
    provider.contentsSynchronized()
  }

  private fun viewProvider(document: Document): FileViewProvider? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManagerEx.getInstanceEx(project).cachedViewProviders()[it] }

  companion object {
    private val instances = ConcurrentHashMap<Project, PsiDocumentManager>()

    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = instances.computeIfAbsent(project) { PsiDocumentManager(it) }

    // Host-internal: before FileDocumentManager saves a document.
    internal fun commitInAllProjects(document: Document) = instances.values.forEach { it.commitDocument(document) }
  }
}
