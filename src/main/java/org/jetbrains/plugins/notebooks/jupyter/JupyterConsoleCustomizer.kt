package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayManager

/**
 * Console parts that come from the notebook editor.
 */
class JupyterConsoleCustomizer {
  /** Lays out the history's cell inlays (outputs, execution status) now that the console has set the editor up. */
  fun addConsoleOutputInlayManager(editor: EditorEx) {
    NotebookCellInlayManager.get(editor)?.update()
  }

  companion object {
    fun getInstance(): JupyterConsoleCustomizer = service()
  }
}
