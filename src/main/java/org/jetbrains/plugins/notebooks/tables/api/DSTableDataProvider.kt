package org.jetbrains.plugins.notebooks.tables.api

import javax.swing.RowSorter
import org.jetbrains.plugins.notebooks.tables.DSTableData
import org.jetbrains.plugins.notebooks.tables.DSTableDataException
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.py.DSTableDataType

/** Reads one kind of table value: from its output text, or through commands run in the runtime. */
interface DSTableDataProvider {
  val type: DSTableDataType

  fun parseTextToFrameInfo(text: String): DSDataFrameInfo
  fun parseTextToTableData(id: DataId, tableHtml: String): DSTableData

  @Throws(DSTableDataException::class)
  fun dataFrameInfo(commandExecutor: DSTableCommandExecutor, initialCommand: String, textTableOutput: String?): DSDataFrameInfo

  /** Rows [start, end) of the value of [initExpression]. */
  fun dataFrameGetData(commandExecutor: DSTableCommandExecutor, dataId: DataId, initExpression: String, start: Int, end: Int): DSTableData

  /** The expression of [initCommand] sorted by [sortKeys]; [columns] names the table's columns by key index. */
  fun getSortingCommand(initCommand: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>): String

  /** Whether the output text may be shown when the runtime can't give the table. */
  fun isFallbackToTruncatedSupported(): Boolean
}
