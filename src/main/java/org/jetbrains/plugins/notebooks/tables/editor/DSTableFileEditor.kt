/*
 * Shows a table from a DSTableVirtualFile as a file editor tab. On construction, a pooled thread
 * builds the panel settings and registers the table data with DSTableDataManager under a DataId.
 * It then subscribes to the file's command executor session. A frame change rebuilds the table and
 * removes the previous content first, and a stopped session closes the file on the UI thread.
 * showData, initSessionListener and dispose share dataId, sessionListener and disposed under the
 * editor's own lock, so nothing new is registered once dispose has run.
 */
package org.jetbrains.plugins.notebooks.tables.editor

import com.intellij.database.datagrid.GridHelperImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.UserDataHolderBase
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.math.max
import org.jetbrains.plugins.notebooks.tables.DSTableBundle
import org.jetbrains.plugins.notebooks.tables.DSTableDataManager
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.api.DSPanelInfo
import org.jetbrains.plugins.notebooks.tables.api.DSSessionListener
import org.jetbrains.plugins.notebooks.tables.panel.DSTableContentManager
import org.jetbrains.plugins.notebooks.tables.panel.PrepareForOuterScrollPane
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

class DSTableFileEditor(
  private val project: Project,
  private val tableVirtualFile: DSTableVirtualFile,
) : UserDataHolderBase(), FileEditor {

  /**
   * Serves as both the component and the focus target. It is passed as mainPanel to the data
   * manager and is emptied when a table is replaced.
   */
  private val tablePanel = SimpleToolWindowPanel(true)
  /**
   * Backs the add and remove listener methods, and this class fires no events through it.
   */
  private val propertyChangeSupport = PropertyChangeSupport(this)

  private var dataId: DataId? = null
  private var sessionListener: DSSessionListener? = null
  /**
   * Set by dispose and checked under the lock, so late background work returns instead of
   * registering a table or a listener.
   */
  private var disposed = false

  init {
    // Runs after the constructor returns and off the calling thread, and showData always runs
    // before initSessionListener.
    ApplicationManager.getApplication().executeOnPooledThread {
      showData()
      initSessionListener(project)
    }
  }

  private fun showData() {
    // The page size is at least 100, so a default of 50 gives 100 and a default of 250 gives 250.
    // This is not an inlay, it has no editor or interval, scrolling past the last line is on and
    // the border is off.
    val panelInfo = DSTableEditorPanelInfo(tablePanel, null, null, false, null, pageSize = max(100, GridHelperImpl.getDefaultNotebookPageSize()), scrollPastLastLine = true, showBorder = false)
    panelInfo.mainPanel.addContainerListener(PrepareForOuterScrollPane)
    // Checking disposed and replacing dataId in one block keeps a dispose from slipping in between
    // the two steps.
    synchronized(this) {
      if (disposed) return
      // Drops the old table first, so a frame change replaces it rather than adding a second table
      // to the panel.
      disposePreviousDataId()
      dataId = DSTableDataManager.getInstance(project).addNewTableData(
        project,
        tableVirtualFile.commandExecutor,
        tableVirtualFile.outputData!!,
        panelInfo,
        tableVirtualFile.loadFullTable
      )
    }
  }

  private fun disposePreviousDataId() {
    dataId?.let { id ->
      DSTableContentManager.getInstance(project).contentRemoved(id)
      tablePanel.removeAll()
    }
  }

  /**
   * Panel settings for a standalone editor tab, in which the inner table never gets its own
   * scrollbar, whatever extra height is offered.
   */
  class DSTableEditorPanelInfo(override val mainPanel: JPanel,
                               override val editor: Editor?,
                               override val interval: NotebookCellLines.Interval?,
                               override val dimensionsOnOuterComponentSupported: Boolean,
                               override val outerComponent: JComponent?,
                               override val isInlay: Boolean = false,
                               override val pageSize: Int? = null,
                               override val scrollPastLastLine: Boolean = false,
                               override val showBorder: Boolean = true) : DSPanelInfo {
    override fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = false
  }

  private fun initSessionListener(project: Project) {
    val listener: DSSessionListener = object : DSSessionListener {
      // showData takes the lock itself and registers the table again under a new DataId.
      override fun frameChanged() {
        showData()
      }

      override fun sessionStopped() {
        // Closing is posted to the UI thread because the listener may be called from another
        // thread.
        ApplicationManager.getApplication().invokeLater {
          FileEditorManager.getInstance(project).closeFile(tableVirtualFile)
        }
      }
    }
    synchronized(this) {
      // If dispose has already run, the listener is never added, so nothing is left to remove
      // later.
      if (disposed) return
      sessionListener = listener
      tableVirtualFile.commandExecutor?.addSessionListener(listener)
    }
  }

  override fun getFile(): DSTableVirtualFile = tableVirtualFile

  override fun getComponent(): JComponent = tablePanel

  override fun getPreferredFocusedComponent(): JComponent = tablePanel

  override fun getName(): String = DSTableBundle.getMessage("ds.table.editor.type.name")

  /**
   * The given state is ignored, so reopening restores nothing.
   */
  override fun setState(state: FileEditorState) {
  }

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {
    propertyChangeSupport.addPropertyChangeListener(listener)
  }

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {
    propertyChangeSupport.removePropertyChangeListener(listener)
  }

  override fun dispose() {
    // Uses the same lock as showData, so a concurrent frame change cannot register a table while
    // this clears dataId, and no table or listener is added after it.
    synchronized(this) {
      // Set first, so a showData or initSessionListener call that is waiting on the lock returns
      // without doing any work.
      disposed = true
      dataId?.let { id ->
        DSTableContentManager.getInstance(project).contentRemoved(id)
      }
      dataId = null
      // Removes the listener only if initSessionListener managed to store it before disposal.
      sessionListener?.let { listener ->
        tableVirtualFile.commandExecutor?.removeSessionListener(listener)
      }
    }
  }
}
