/*
 * Describes where and how a table panel is hosted: its Swing panel, an optional editor, a cell
 * interval and an outer component, plus the inlay, scrollbar, paging, scrolling and border
 * settings that govern its display.
 */
package org.jetbrains.plugins.notebooks.tables.api

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

interface DSPanelInfo {
  val mainPanel: JPanel
  val editor: Editor?
  val interval: NotebookCellLines.Interval?
  val dimensionsOnOuterComponentSupported: Boolean
  val outerComponent: JComponent?

  val isInlay: Boolean
  fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean

  /// Number of rows to show; null means no explicit page size.
  val pageSize: Int?
  val scrollPastLastLine: Boolean
  val showBorder: Boolean

}
