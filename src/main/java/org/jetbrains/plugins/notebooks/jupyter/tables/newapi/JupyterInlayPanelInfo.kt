/*
 * Describes a Jupyter table panel for the table API. The main panel also serves as the outer
 * component. Inner scrolling is enabled only when both an editor and a cell interval are supplied.
 */
package org.jetbrains.plugins.notebooks.jupyter.tables.newapi

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.plugins.notebooks.tables.api.DSPanelInfo
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

internal class JupyterInlayPanelInfo(
  override val mainPanel: JPanel,
  override val editor: EditorImpl?,
  override val interval: NotebookCellLines.Interval?,
  override val dimensionsOnOuterComponentSupported: Boolean,
  override val isInlay: Boolean = true,
  override val pageSize: Int? = null,
  override val scrollPastLastLine: Boolean = false,
  override val showBorder: Boolean = true,
) : DSPanelInfo {
  override val outerComponent: JComponent = mainPanel

  /**
   * The additionalHeight argument is ignored; only the null checks decide the result.
   */
  override fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = editor != null && interval != null
}
