// Stand-in for the host IDE's API: FileDocumentManager, one Document per file, loaded and saved through the converters.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager

object FileDocumentManager {
  private val CONVERTER_EP = ExtensionPointName<FileDocumentContentConverter>("com.intellij.fileDocumentContentConverter")
  private val documents = HashMap<VirtualFile, Document>()
  // The document's stamp when loaded or last saved.
  private val savedStamps = HashMap<Document, Long>()

  @JvmStatic
  fun getInstance(): FileDocumentManager = this

  // Null for directories.
  @Synchronized
  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory) return null
    return documents.getOrPut(file) {
      val text = converter(file)?.loadText(file) ?: String(file.contentsToByteArray())
      DocumentImpl(text.toString().replace("\r\n", "\n").replace('\r', '\n')).also { savedStamps[it] = it.modificationStamp }
    }
  }

  @Synchronized
  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value == document }?.key

  @Synchronized
  fun isDocumentUnsaved(document: Document): Boolean = savedStamps[document] != document.modificationStamp

  // Commits the PSI first, so the converter writes what the PSI holds.
  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    PsiDocumentManager.commitInAllProjects(document)
    file.setBinaryContent(converter(file)?.saveBytes(file, document) ?: document.text.toByteArray())
    synchronized(this) { savedStamps[document] = document.modificationStamp }
  }

  fun saveAllDocuments() = synchronized(this) { documents.values.filter { isDocumentUnsaved(it) } }.forEach { saveDocument(it) }

  private fun converter(file: VirtualFile) = CONVERTER_EP.extensionList.firstOrNull { it.accepts(file) }
}
