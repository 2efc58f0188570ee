// Stand-in for the host IDE's API: FileDocumentManager (documents through the converter EP), FileEditorManager, providers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import java.util.concurrent.ConcurrentHashMap

interface FileDocumentContentConverter {
  fun accepts(file: VirtualFile): Boolean
  fun loadText(file: VirtualFile): CharSequence
  fun saveBytes(file: VirtualFile, document: Document): ByteArray
}

interface FileEditorState

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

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
    // Only directories give null in this stub, while IntelliJ also gives null for binary and
    // too-large files.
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

class FileEditorManager private constructor(private val project: Project) {
  private val opened = LinkedHashMap<VirtualFile, Array<FileEditor>>()
  private var selectedFile: VirtualFile? = null

  val openFiles: Array<VirtualFile>
    @Synchronized get() = opened.keys.toTypedArray()

  val allEditors: Array<FileEditor>
    @Synchronized get() = opened.values.flatMap { it.asList() }.toTypedArray()

  val selectedTextEditor: Editor?
    get() = selectedFile?.let { getSelectedEditor(it) as? TextEditor }?.editor

  // A new file gets the editor of the first provider that accepts it, else a text editor.
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    // focusEditor is ignored in this stub, and only one editor is made per file, while IntelliJ
    // honors focus and makes an editor for each accepting provider.
    val isNew = synchronized(this) { file !in opened }
    if (isNew) {
      val provider = PROVIDER_EP.extensionList.firstOrNull { it.accept(project, file) } ?: TextEditorProvider.getInstance()
      synchronized(this) { opened[file] = arrayOf(provider.createEditor(project, file)) }
    }
    selectedFile = file
    return getEditors(file)
  }

  @Synchronized
  fun getEditors(file: VirtualFile): Array<FileEditor> = opened[file] ?: emptyArray()

  fun getSelectedEditor(file: VirtualFile): FileEditor? = getEditors(file).firstOrNull()

  fun closeFile(file: VirtualFile) {
    val editors = synchronized(this) { opened.remove(file) } ?: return
    if (selectedFile == file) selectedFile = openFiles.lastOrNull()
    editors.forEach { Disposer.dispose(it) }
  }

  companion object {
    private val PROVIDER_EP = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
    private val instances = ConcurrentHashMap<Project, FileEditorManager>()

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = instances.computeIfAbsent(project) { FileEditorManager(it) }
  }
}
