/*
 * Declares the sizes and scheme-dependent colors of cell decorations. Code reads them through
 * Editor.notebookAppearance or getNotebookAppearance, and both resolve to
 * DefaultNotebookEditorAppearance.
 */
package org.jetbrains.plugins.notebooks.ui.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.Color
import org.jetbrains.plugins.notebooks.ui.editor.DefaultNotebookEditorAppearance

/**
 * Sizes and colors of the notebook editor's cell decorations.
 */
interface NotebookEditorAppearance {
  val SPACER_HEIGHT: Int
  val EXECUTION_TIME_HEIGHT: Int
  val PROGRESS_STATUS_HEIGHT: Int
  val JUPYTER_CELL_SPACERS_INLAY_PRIORITY: Int

  /**
   * Takes the scheme so the color follows the editor's scheme. The below-cell gutter renderer
   * fills its stripe and the inlay under it with this color.
   */
  fun getCodeCellBackground(scheme: EditorColorsScheme): Color
  fun getSausageButtonAppearanceBackgroundColor(scheme: EditorColorsScheme): Color
  fun getSausageButtonAppearanceForegroundColor(scheme: EditorColorsScheme): Color
}

// Its getter would clash on the JVM with getNotebookAppearance(editor).
@get:JvmName("notebookAppearance")
val Editor.notebookAppearance: NotebookEditorAppearance
  get() = getNotebookAppearance(this)

fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance = DefaultNotebookEditorAppearance
