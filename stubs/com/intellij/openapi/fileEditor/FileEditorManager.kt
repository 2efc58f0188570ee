// Stand-in for the host IDE's API: FileEditorManager, the project's open files and their editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManagerListener.Companion.FILE_EDITOR_MANAGER
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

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
    val isNew = synchronized(this) { file !in opened }
    if (isNew) {
      val provider = PROVIDER_EP.extensionList.firstOrNull { it.accept(project, file) } ?: TextEditorProvider.getInstance()
      synchronized(this) { opened[file] = arrayOf(provider.createEditor(project, file)) }
      project.messageBus.syncPublisher(FILE_EDITOR_MANAGER).fileOpened(this, file)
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
    project.messageBus.syncPublisher(FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  companion object {
    private val PROVIDER_EP = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
    private val instances = ConcurrentHashMap<Project, FileEditorManager>()

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = instances.computeIfAbsent(project) { FileEditorManager(it) }
  }
}
