/*
 * Creates a table viewer for a new table output and registers it, under a fresh DataId, with the
 * panel's content manager. The provider is chosen by the output's data type. When there is an
 * executor and a variable name, the provider reads the table's shape from the runtime. Otherwise,
 * or when that read fails and the provider allows a truncated fallback, the viewer is built from
 * the output text alone.
 */
package org.jetbrains.plugins.notebooks.tables

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.tables.api.DSPanelInfo
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData
import org.jetbrains.plugins.notebooks.tables.panel.DSTableContentManager
import org.jetbrains.plugins.notebooks.tables.py.DSTableDataType
import org.jetbrains.plugins.notebooks.tables.py.PandasDataFrameProvider
import org.jetbrains.plugins.notebooks.tables.py.PandasSeriesProvider

/**
 * Project service that turns a table output into a table in a panel. Runs commands in the runtime, so it is called
 * off the EDT.
 */
class DSTableDataManager(private val project: Project) {
  fun addNewTableData(
    project: Project,
    commandExecutor: DSTableCommandExecutor?,
    outputData: DSTableOutputData,
    panelInfo: DSPanelInfo,
    loadFullTable: Boolean,
  ): DataId {
    val dataId = DataId()
    val provider = when (outputData.dataType) {
      DSTableDataType.DATA_FRAME -> project.service<PandasDataFrameProvider>()
      DSTableDataType.SERIES -> project.service<PandasSeriesProvider>()
    }
    val expression = outputData.varName
    // Without the value in the runtime, the output text is shown where the provider can read it.
    val info = if (commandExecutor != null && expression != null) {
      try {
        provider.dataFrameInfo(commandExecutor, expression, outputData.data)
      }
      catch (e: DSTableDataException) {
        // A provider without a truncated fallback passes the failure on to the caller, and no
        // viewer is added.
        if (!provider.isFallbackToTruncatedSupported()) throw e
        null
      }
    }
    else null
    // The initial and the current expression both start as the variable name; the text-only viewer
    // gets no executor and empty expressions.
    val viewer = if (info != null) DSTableViewerImpl(provider, commandExecutor, dataId, outputData, info, expression!!, expression, loadFullTable)
    else DSTableViewerImpl(provider, null, dataId, outputData, provider.parseTextToFrameInfo(outputData.data), "", "", loadFullTable)
    DSTableContentManager.getInstance(project).addContent(viewer, panelInfo, commandExecutor, outputData)
    return dataId
  }

  /**
   * Null when no viewer is registered under dataId.
   */
  fun getDimensionText(dataId: DataId): String? = DSTableContentManager.getInstance(project).getViewer(dataId)?.dimensionText

  companion object {
    fun getInstance(project: Project): DSTableDataManager = project.service()
  }
}
