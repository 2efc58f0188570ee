package org.jetbrains.plugins.notebooks.tables.panel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.event.RowSorterEvent
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter
import org.jetbrains.plugins.notebooks.tables.DSTableBundle
import org.jetbrains.plugins.notebooks.tables.api.DSPanelInfo
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData
import org.jetbrains.plugins.notebooks.tables.api.DSTableViewer
import org.jetbrains.plugins.notebooks.tables.editor.DSTableVirtualFile

/**
 * One table in a panel: a JTable over the viewer's loaded rows (a page of [DSPanelInfo.pageSize] rows, or all rows
 * when the viewer loads the full table), sorted in the runtime when a header is clicked.
 */
internal class DSTableContent(
  private val project: Project,
  @Volatile var viewer: DSTableViewer,
  private val panelInfo: DSPanelInfo,
  private val commandExecutor: DSTableCommandExecutor?,
  private val outputData: DSTableOutputData,
) {
  @Volatile
  private var shownRows = 0

  private val model = object : AbstractTableModel() {
    override fun getRowCount(): Int = shownRows
    override fun getColumnCount(): Int = viewer.nColumns
    override fun getColumnName(column: Int): String = viewer.getColumnName(column)
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = viewer.getValueAt(rowIndex, columnIndex)
  }

  // The Swing parts are made on the EDT, when first shown.
  private val table by lazy {
    JTable(model).apply {
      // The loaded rows already come in the runtime's order; the sorter only keeps the keys.
      rowSorter = object : TableRowSorter<TableModel>(model) {
        override fun sort() {}
      }.apply {
        for (column in 0 until viewer.nColumns) setSortable(column, viewer.isColumnSortable(column))
        addRowSorterListener { e ->
          if (e.type == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
            val keys = sortKeys.toMutableList()
            ApplicationManager.getApplication().executeOnPooledThread { loadRows(viewer.sortBy(keys)) }
          }
        }
      }
    }
  }

  private val component by lazy {
    JPanel(BorderLayout()).apply {
      val toolbar = JPanel(BorderLayout())
      toolbar.add(JLabel(viewer.dimensionText.orEmpty()), BorderLayout.WEST)
      if (panelInfo.isInlay) {
        toolbar.add(JButton(DSTableBundle.getMessage("ds.table.open.in.editor")).apply { addActionListener { openInEditorTab() } }, BorderLayout.EAST)
      }
      add(toolbar, BorderLayout.NORTH)
      add(JScrollPane(table), BorderLayout.CENTER)
    }
  }

  /** Shows [newViewer]'s first rows once loaded; runs the runtime's commands, so it is called off the EDT. */
  fun loadRows(newViewer: DSTableViewer = viewer) {
    val limit = if (newViewer.loadFullTable) newViewer.nRows else panelInfo.pageSize ?: DEFAULT_PAGE_SIZE
    var loaded = 0
    newViewer.loadInChunks(null, 0, limit) { data, last ->
      loaded += data.rows.size
      if (last) ApplicationManager.getApplication().invokeLater {
        viewer = newViewer
        shownRows = loaded
        model.fireTableDataChanged()
      }
    }
  }

  fun show() {
    panelInfo.mainPanel.add(component)
    panelInfo.mainPanel.revalidate()
  }

  fun hide() {
    panelInfo.mainPanel.remove(component)
    panelInfo.mainPanel.revalidate()
  }

  private fun openInEditorTab() {
    val file = DSTableVirtualFile(outputData.editorTabName, commandExecutor, outputData, viewer.loadFullTable)
    FileEditorManager.getInstance(project).openFile(file, true)
  }

  companion object {
    const val DEFAULT_PAGE_SIZE = 10
  }
}
