package org.jetbrains.plugins.notebooks.editor.handlers

import com.intellij.ide.dnd.DnDSupport
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/**
 * Sets up every notebook editor the IDE creates: its PSI is made before the first edit (so the model's cells pair
 * with the text's), and drops on its text go to a [JupyterEditorDropHandler].
 */
class JupyterEditorDropHandlerInstaller : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor
    val file = editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    editor.project?.let { PsiManager.getInstance(it).findFile(file.file) }
    DnDSupport.createBuilder(editor.contentComponent).setDropHandler(JupyterEditorDropHandler(editor)).install()
  }
}
