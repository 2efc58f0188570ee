/*
 * Registers each panel table under its viewer's DataId, loads its first rows on the calling
 * thread, and shows or hides its component on the EDT. Removing an id disposes the viewer the
 * content holds at that moment.
 */
package org.jetbrains.plugins.notebooks.tables.panel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.api.DSPanelInfo
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData
import org.jetbrains.plugins.notebooks.tables.api.DSTableViewer

/**
 * Project service keeping the tables shown in panels, by their id.
 */
class DSTableContentManager(private val project: Project) {
  /**
   * DataId is compared by identity, so only the same instance finds an entry.
   */
  private val contents = ConcurrentHashMap<DataId, DSTableContent>()

  /** Loads the first page here (off the EDT), then shows the table in the panel. */
  internal fun addContent(viewer: DSTableViewer, panelInfo: DSPanelInfo, commandExecutor: DSTableCommandExecutor?, outputData: DSTableOutputData) {
    val content = DSTableContent(project, viewer, panelInfo, commandExecutor, outputData)
    // Registered before loading starts, so getViewer already answers for this id while the rows
    // are still loading.
    contents[viewer.dataId] = content
    content.loadRows()
    ApplicationManager.getApplication().invokeLater { content.show() }
  }

  /**
   * Gives the content's latest viewer, which a header sort swaps in once the sorted rows are
   * shown.
   */
  fun getViewer(dataId: DataId): DSTableViewer? = contents[dataId]?.viewer

  fun contentRemoved(dataId: DataId) {
    // A second call for the same id finds nothing and returns, so each registered viewer is
    // disposed once.
    val content = contents.remove(dataId) ?: return
    content.viewer.dispose()
    ApplicationManager.getApplication().invokeLater { content.hide() }
  }

  companion object {
    fun getInstance(project: Project): DSTableContentManager = project.service()
  }
}
