// Stand-in for the host IDE's API: TextEditorProvider (text editors, also ones not opened as tabs) and FileDropHandler (opens dropped files).
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.beans.PropertyChangeListener
import java.io.File

object TextEditorProvider : FileEditorProvider {
  /**
   * Any file that is not a directory is accepted in this stub, while IntelliJ's text editor
   * provider also turns away binary and too-large files.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory

  // A TextEditor over a new editor on the file's document.
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditorImpl(project, file)

  private class TextEditorImpl(project: Project, private val file: VirtualFile) : UserDataHolderBase(), TextEditor {
    private val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project, EditorKind.MAIN_EDITOR)

    override fun getEditor() = editor
    override fun getFile() = file
    override fun getComponent() = editor.component
    override fun getPreferredFocusedComponent() = editor.contentComponent
    override fun getName() = "Text"
    // The state and the property listeners are ignored in this stub, while IntelliJ's text editor
    // restores caret and scroll state from setState.
    override fun setState(state: FileEditorState) {}
    override fun isModified() = FileDocumentManager.getInstance().isDocumentUnsaved(editor.document)
    override fun isValid() = file.isValid
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
  }


  @JvmStatic
  fun getInstance(): TextEditorProvider = this
}

class FileDropHandler(editor: Editor?) {
  fun handleDrop(t: Transferable, project: Project?, editorWindow: EditorWindow?) {
    if (project == null || !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return
    val files = (t.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>).orEmpty().filterIsInstance<File>()
    for (file in files) {
      val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) ?: continue
      FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }
  }
}
