/*
 * Hosts one table output inside a notebook editor. addData finds the cell, builds a tab name, then
 * on a pooled thread registers the table with DSTableDataManager, passing this panel as the main
 * panel. The id it returns is kept in a volatile field that getDimensionText, cleanCurrentData and
 * dispose share.
 */
package org.jetbrains.plugins.notebooks.jupyter.tables.newapi

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.BorderLayout
import java.awt.event.ContainerListener
import javax.swing.JPanel
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.editor.getCells
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.JupyterTableOutputDataKey
import org.jetbrains.plugins.notebooks.jupyter.tables.JupyterTableCommandExecutor
import org.jetbrains.plugins.notebooks.jupyter.tables.getContentName
import org.jetbrains.plugins.notebooks.tables.DSTableDataManager
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData
import org.jetbrains.plugins.notebooks.tables.editor.DEFAULT_EDITOR_TAB_NAME
import org.jetbrains.plugins.notebooks.tables.panel.DSTableContentManager

internal class JupyterTableOutputComponent(val editor: EditorImpl) : JPanel(BorderLayout()), Disposable {

  /**
   * Written on the pooled thread and read on others, hence volatile; null means no table is
   * registered.
   */
  @Volatile
  private var dataId: DataId? = null

  /**
   * Set by dispose so that a registration finishing on the pooled thread after disposal is undone
   * there.
   */
  @Volatile
  private var disposed = false

  init {
    putClientProperty("AuxEditorComponent", true)
  }

  override fun updateUI() {
    super.updateUI()
    // Set after super.updateUI so the look-and-feel update cannot leave the panel opaque.
    isOpaque = false
  }

  var dataKey: JupyterTableOutputDataKey? = null
  /**
   * Cleared only once addData has found the cell; it stays true when addData returns early.
   */
  var isEmpty: Boolean = true

  fun addData(
    editor: EditorImpl,
    newData: JupyterTableOutputDataKey,
    loadFullTable: Boolean,
    isLastComponent: Boolean,
    containerListener: ContainerListener,
  ) {
    val project = editor.project ?: return
    val virtualFile = editor.virtualFile ?: return
    val notebookFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return

    dataKey = newData
    // Any previous table is unregistered first, so at most one id is tracked per component.
    if (dataId != null) {
      cleanCurrentData()
    }

    val cells = getCells(project, notebookFile) ?: return
    val cell = cells[newData.interval.ordinal] ?: return
    val executionCount = newData.executionCount
                         ?: notebookFile.notebook.cells[newData.interval.ordinal].executionCount
    val outName = if (executionCount != null) "Out $executionCount" else DEFAULT_EDITOR_TAB_NAME
    val editorTabName = notebookFile.nameWithoutExtension + ": $outName"
    isEmpty = false

    // Registration runs off the calling thread. The container listener lands on this component,
    // because this is the panel info's main panel.
    ApplicationManager.getApplication().executeOnPooledThread {
      val panelInfo = JupyterInlayPanelInfo(this, editor, newData.interval, isLastComponent)
      panelInfo.mainPanel.addContainerListener(containerListener)

      val commandExecutor = JupyterTableCommandExecutor(project, notebookFile, cell, newData.cellPointer, editor)
      val varName = executionCount?.getContentName()
      val outputData = DSTableOutputData(varName, editorTabName, newData.data, newData.dataType)
      dataId = DSTableDataManager.getInstance(project).addNewTableData(project, commandExecutor, outputData, panelInfo, loadFullTable)

      // the component may have been disposed while the table data was being added
      if (disposed) cleanCurrentData()
    }
  }

  /**
   * Returns null until registration has stored an id, or when the editor has no project.
   */
  fun getDimensionText(): String? {
    val project = editor.project ?: return null
    val dataId = dataId ?: return null
    return DSTableDataManager.getInstance(project).getDimensionText(dataId)
  }

  private fun cleanCurrentData() {
    // Tells the content manager the table is gone; nothing is sent when there is no id or no
    // project.
    dataId?.let { editor.project?.let { project -> DSTableContentManager.getInstance(project).contentRemoved(it) } }
    dataId = null
  }

  override fun dispose() {
    disposed = true
    cleanCurrentData()
  }
}
