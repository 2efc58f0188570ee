/*
 * Fixed sizes and scheme-based colors for every notebook editor, since getNotebookAppearance
 * returns this object whatever the editor.
 */
package org.jetbrains.plugins.notebooks.ui.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.Color
import org.jetbrains.plugins.notebooks.ui.visualization.NotebookEditorAppearance

object DefaultNotebookEditorAppearance : NotebookEditorAppearance {
  override val SPACER_HEIGHT: Int = 12
  override val EXECUTION_TIME_HEIGHT: Int = 24
  override val PROGRESS_STATUS_HEIGHT: Int = 2
  override val JUPYTER_CELL_SPACERS_INLAY_PRIORITY: Int = 10

  // A shade darker than the text background.
  override fun getCodeCellBackground(scheme: EditorColorsScheme): Color = scheme.defaultBackground.darker()
  /**
   * Uses the same darker() as the code cell, which scales each RGB part by 0.7: white (255, 255,
   * 255) becomes (178, 178, 178).
   */
  override fun getSausageButtonAppearanceBackgroundColor(scheme: EditorColorsScheme): Color = scheme.defaultBackground.darker()
  /**
   * The scheme's plain text color, left unchanged.
   */
  override fun getSausageButtonAppearanceForegroundColor(scheme: EditorColorsScheme): Color = scheme.defaultForeground

  // The "[n]" of a run cell, grey on the scheme's background.
  fun getGutterInputExecutionCountForegroundColor(scheme: EditorColorsScheme): Color = Color.GRAY
}
