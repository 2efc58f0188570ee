// Stand-in for the host IDE's API: PsiDocumentManager; a commit hands the changed document to its view provider.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.PsiManagerEx
import java.util.concurrent.ConcurrentHashMap

class PsiDocumentManager private constructor(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun getDocument(file: PsiFile): Document? = file.viewProvider.document

  // True when no PSI was made yet, or it saw the document's last change.
  fun isCommitted(document: Document): Boolean = viewProvider(document)?.committedStamp?.equals(document.modificationStamp) ?: true

  fun commitDocument(document: Document) {
    val provider = viewProvider(document) ?: return
    if (provider.committedStamp == document.modificationStamp) return
    provider.committedStamp = document.modificationStamp
    provider.contentsSynchronized()
  }

  fun commitAllDocuments() {
    PsiManagerEx.getInstanceEx(project).cachedViewProviders().values.forEach { provider -> provider.document?.let { commitDocument(it) } }
  }

  // The stand-in postpones no PSI-to-document operations.
  fun doPostponedOperationsAndUnblockDocument(document: Document) {}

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
