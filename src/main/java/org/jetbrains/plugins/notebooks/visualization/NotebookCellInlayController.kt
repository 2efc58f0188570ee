package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.awt.Graphics
import java.awt.Rectangle
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/**
 * Something shown at a cell through an inlay, made by a [Factory] each time the editor's cells are
 * laid out again.
 */
interface NotebookCellInlayController {
  interface Factory {
    /**
     * [intervalIterator] stands before the cell; returns the controller for it (possibly one of
     * [currentControllers], reused) or null for none.
     */
    fun compute(editor: EditorImpl,
                currentControllers: Collection<NotebookCellInlayController>,
                intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController?

    companion object {
      val EP_NAME: ExtensionPointName<Factory> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookCellInlayController")
    }
  }

  val factory: Factory
  val inlay: Inlay<*>

  fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle, interval: NotebookCellLines.Interval)

  /** Called once, when the controller is new. */
  fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval)
}

/**
 * Runs the registered factories over a notebook editor's cells and keeps their controllers.
 * Used on the EDT only.
 */
class NotebookCellInlayManager private constructor(private val editor: EditorImpl) {
  private var controllers: List<NotebookCellInlayController> = emptyList()

  fun update() {
    if (editor.isDisposed) return
    val intervals = NotebookCellLines.get(editor).intervals
    val old = controllers
    val new = mutableListOf<NotebookCellInlayController>()
    for (factory in NotebookCellInlayController.Factory.EP_NAME.extensionList) {
      val current = old.filter { it.factory == factory }
      for (index in intervals.indices) {
        val controller = factory.compute(editor, current, intervals.listIterator(index)) ?: continue
        if (controller !in old) controller.createGutterRendererLineMarker(editor, intervals[index])
        new += controller
      }
    }
    for (controller in old) {
      if (controller !in new) Disposer.dispose(controller.inlay)
    }
    controllers = new
  }

  companion object {
    private val KEY = Key.create<NotebookCellInlayManager>("NotebookCellInlayManager")

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)

    private fun install(editor: EditorImpl) {
      val manager = NotebookCellInlayManager(editor)
      editor.putUserData(KEY, manager)
      // Cells come and go with the text; laid out again once the change has been taken in.
      editor.document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          ApplicationManager.getApplication().invokeLater { manager.update() }
        }
      })
      manager.update()
    }
  }

  /** Installs the manager in every notebook editor the host creates. */
  class EditorListener : EditorFactoryListener {
    override fun editorCreated(event: EditorFactoryEvent) {
      val editor = event.editor as? EditorImpl ?: return
      if (editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } == null) return
      install(editor)
    }
  }
}
