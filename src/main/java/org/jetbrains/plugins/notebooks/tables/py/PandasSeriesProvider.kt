/*
 * Lets pandas Series reuse the DataFrame command helpers by rewriting each Series expression into
 * a one-column DataFrame with to_frame before the info and slice commands are built. Only executed
 * cells are supported: both static-text parsers throw NotImplementedError. Frame info is fetched
 * and parsed the same way as for DataFrames. Dimensions then come from the Series-specific helper,
 * and the result gets a Series label and documentation link. Sorting gets no column list, and
 * fallback to truncated output is turned off.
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
class PandasSeriesProvider private constructor(val project: Project) : DSTableDataProvider {

  override val type: DSTableDataType = DSTableDataType.SERIES

  override fun parseTextToFrameInfo(text: String): DSDataFrameInfo {
    throw NotImplementedError("Showing Series as tables isn't supported for non-executed cells")
  }

  override fun parseTextToTableData(id: DataId, tableHtml: String): DSTableData  {
    throw NotImplementedError("Showing Series as tables isn't supported for non-executed cells")
  }

  /**
   * Builds a Python conditional; for s = "ser" it yields "ser.name if ser.name is not None else
   * '<unnamed>'", so an unnamed Series still gets a column label.
   */
  private fun seriesColumnName(s: String) = "$s.name if $s.name is not None else '<unnamed>'"

  // Wraps the Series expression so it can be handled by the DataFrame commands
  private fun convertToDF(command: String) = "$command.to_frame(name=${seriesColumnName(command)})"

  @Throws(DSTableDataException::class)
  override fun dataFrameInfo(commandExecutor: DSTableCommandExecutor, initialCommand: String, textTableOutput: String?): DSDataFrameInfo {
    // For example, "ser" becomes "ser.to_frame(name=ser.name if ser.name is not None else
    // '<unnamed>')".
    val dfCommand = convertToDF(initialCommand)

    return parseDataFrameInfo(
      commandExecutor.executeCommand(
        getInfoCommand(dfCommand, commandExecutor.isDisplaySupported),
        TableCommandType.DF_INFO,
        CommandOutputType.STREAM
      )
    ).apply {
      // Series dimensions are taken from the optional text output, not from the wrapped frame.
      setSeriesDimensions(textTableOutput, this)
      tableType = "pd.Series"
      documentationUrl = "https://pandas.pydata.org/docs/reference/api/pandas.Series.html"
    }
  }

  override fun dataFrameGetData(commandExecutor: DSTableCommandExecutor, dataId: DataId, initExpression: String, start: Int, end: Int): DSTableData {
    // The wrapping happens before slicing, so the shared slice builder sees a DataFrame
    // expression.
    val sliceCommand = getSliceCommand(convertToDF(initExpression), start, end, commandExecutor.isDisplaySupported)

    val chunkHTML = commandExecutor.executeCommand(
      sliceCommand,
      TableCommandType.SLICE,
      CommandOutputType.DISPLAY
    )

    return parseTableHtmlToData(dataId, chunkHTML)
  }

  override fun getSortingCommand(initCommand: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>): String {
    // The sort command uses the raw Series expression without to_frame, and the given columns are
    // ignored.
    return getSortCommand(initCommand, sortKeys, null)
  }

  override fun isFallbackToTruncatedSupported(): Boolean = false

}
