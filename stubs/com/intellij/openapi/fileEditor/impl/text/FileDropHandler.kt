// Stand-in for the host IDE's API: FileDropHandler, the editor's default drop: open the dropped files.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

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
