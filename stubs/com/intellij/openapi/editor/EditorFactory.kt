// Stand-in for the host IDE's API: EditorFactory; new and released editors are announced to com.intellij.editorFactoryListener.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object EditorFactory {
  private val editors = CopyOnWriteArrayList<EditorImpl>()

  val allEditors: Array<Editor>
    get() = editors.toTypedArray()

  fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, EditorKind.UNTYPED)

  fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor {
    val editor = EditorImpl(document, project, kind)
    editors += editor
    LISTENER_EP.extensionList.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    return editor
  }

  fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    LISTENER_EP.extensionList.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    (editor as EditorImpl).release()
  }

  private val LISTENER_EP = ExtensionPointName<EditorFactoryListener>("com.intellij.editorFactoryListener")

  @JvmStatic
  fun getInstance(): EditorFactory = this
}
