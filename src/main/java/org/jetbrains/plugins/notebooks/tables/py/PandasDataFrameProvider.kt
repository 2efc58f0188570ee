/*
 * Shows pandas DataFrame expressions as tables; one instance exists per project, and it implements
 * DSTableDataProvider. Output that is already rendered is parsed straight into frame info or table
 * data. Live data goes through the command executor instead: an info command with stream output
 * gives the frame metadata, and slice commands with display output return HTML chunks of rows.
 * Both info paths stamp the same table type label and documentation link on the result.
 */
package org.jetbrains.plugins.notebooks.tables.py

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.pydev.TableCommandType
import com.jetbrains.python.debugger.pydev.tables.CommandOutputType
import javax.swing.RowSorter
import org.jetbrains.plugins.notebooks.tables.DSTableData
import org.jetbrains.plugins.notebooks.tables.DSTableDataException
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.api.DSDataFrameInfo
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableDataProvider

@Service(Service.Level.PROJECT)
class PandasDataFrameProvider private constructor(val project: Project) : DSTableDataProvider {

  override val type: DSTableDataType = DSTableDataType.DATA_FRAME
  private val tableType = "pd.Dataframe"
  private val url = "https://pandas.pydata.org/docs/reference/api/pandas.DataFrame.html"

  /**
   * Info parsed from static text gets the same label and link as info fetched live, so both look
   * alike to callers.
   */
  override fun parseTextToFrameInfo(text: String): DSDataFrameInfo = parseTableHtmlToFrameInfo(text).apply {
    this.tableType = this@PandasDataFrameProvider.tableType
    this.documentationUrl = url
  }

  override fun parseTextToTableData(id: DataId, tableHtml: String): DSTableData = parseTableHtmlToData(id, tableHtml)

  /**
   * isDisplaySupported picks which variant of the info command is built; the executor's stream
   * output is then parsed into frame info.
   */
  @Throws(DSTableDataException::class)
  override fun dataFrameInfo(commandExecutor: DSTableCommandExecutor, initialCommand: String, textTableOutput: String?): DSDataFrameInfo = parseDataFrameInfo(
    commandExecutor.executeCommand(
      getInfoCommand(initialCommand, commandExecutor.isDisplaySupported),
      TableCommandType.DF_INFO,
      CommandOutputType.STREAM
    )
  ).apply {
    // The plain-text output may be null; the shared dimension helper fills this info from it.
    setDataFrameDimensions(textTableOutput, this)
    this.tableType = this@PandasDataFrameProvider.tableType
    this.documentationUrl = url
  }

  /**
   * Fetches the rows from start to end by running a slice command, then parses the returned HTML
   * under the given dataId.
   */
  override fun dataFrameGetData(commandExecutor: DSTableCommandExecutor, dataId: DataId, initExpression: String, start: Int, end: Int): DSTableData {
    val chunkHTML = commandExecutor.executeCommand(
      getSliceCommand(initExpression, start, end, commandExecutor.isDisplaySupported),
      TableCommandType.SLICE,
      CommandOutputType.DISPLAY
    )

    return parseTableHtmlToData(dataId, chunkHTML)
  }

  /**
   * Column names are passed so the sort command can refer to columns; the Series provider passes
   * null here.
   */
  override fun getSortingCommand(initCommand: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>): String = getSortCommand(initCommand, sortKeys, columns)

  /**
   * Unlike the Series provider, this provider allows falling back to truncated output.
   */
  override fun isFallbackToTruncatedSupported(): Boolean = true
}
