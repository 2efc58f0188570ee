/*
 * Serves a table view's cells from a row cache that is filled on demand. With an executor,
 * loadInChunks asks the provider for rows of currentExpression, at most CHUNK_SIZE per request,
 * and stores them by absolute row index. Without an executor, it parses every row from the output
 * text at once. ensureLoaded answers from the cache and otherwise starts a background load. sortBy
 * returns a new viewer whose expression is the provider's sorting command, so that viewer starts
 * with an empty cache.
 */
package org.jetbrains.plugins.notebooks.tables

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.ConcurrentHashMap
import javax.swing.RowSorter
import kotlin.math.min
import kotlin.reflect.KClass
import org.jetbrains.plugins.notebooks.tables.api.DSDataFrameInfo
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableDataProvider
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData
import org.jetbrains.plugins.notebooks.tables.api.DSTableViewer

/**
 * Rows come from the runtime through [commandExecutor] for the value of [currentExpression]; without an executor only
 * the rows in the output text are there (the truncated table as shown), and nothing sorts.
 */
internal class DSTableViewerImpl(
  private val provider: DSTableDataProvider,
  private val commandExecutor: DSTableCommandExecutor?,
  override val dataId: DataId,
  private val outputData: DSTableOutputData,
  private val info: DSDataFrameInfo,
  private val initialExpression: String,
  override val currentExpression: String,
  override val loadFullTable: Boolean,
) : DSTableViewer {
  /**
   * Keyed by absolute row index; a concurrent map because pooled threads write to it while the UI
   * reads.
   */
  private val rows = ConcurrentHashMap<Int, List<String>>()

  /**
   * Row-name columns come first, so a column index i at or past indexColumnWidth maps to cols[i -
   * indexColumnWidth]: with a width of 1, column 3 is cols[2].
   */
  override val nColumns: Int get() = info.indexColumnWidth + info.cols.size
  override val nRows: Int get() = info.rows
  override val indexColumnWidth: Int get() = info.indexColumnWidth

  override fun getColumnName(index: Int): String = if (isRowNames(index)) "" else info.cols[index - info.indexColumnWidth]
  override fun getColumnType(index: Int): KClass<out Any> = String::class
  override fun isColumnSortable(index: Int): Boolean = commandExecutor != null && !isRowNames(index)
  override fun isRowNames(index: Int): Boolean = index < info.indexColumnWidth
  /**
   * Null until the row is loaded, and also when col is past the end of the row's cells.
   */
  override fun getValueAt(row: Int, col: Int): Any? = rows[row]?.getOrNull(col)

  override fun ensureLoaded(row: Int, col: Int, onLoadCallback: (() -> Unit)?): Boolean {
    if (rows.containsKey(row)) return true
    ApplicationManager.getApplication().executeOnPooledThread {
      // Loads up to CHUNK_SIZE rows starting at the requested row and runs the callback only after
      // the last chunk.
      loadInChunks(null, row, CHUNK_SIZE) { _, last -> if (last) onLoadCallback?.invoke() }
    }
    // false tells the caller that the value is not ready yet; the callback signals when it is.
    return false
  }

  // Sorting always starts from the initial value, so keys replace earlier ones.
  override fun sortBy(sortKeys: MutableList<out RowSorter.SortKey>): DSTableViewer =
    DSTableViewerImpl(provider, commandExecutor, dataId, outputData, info, initialExpression,
                      provider.getSortingCommand(initialExpression, sortKeys, (0 until nColumns).map(::getColumnName)), loadFullTable)

  override fun loadInChunks(indicator: ProgressIndicator?, offset: Int, limit: Int, onLoaded: (DSTableData, Boolean) -> Unit) {
    if (commandExecutor == null) {
      val data = provider.parseTextToTableData(dataId, outputData.data)
      // Every parsed row is cached from index 0; offset and limit are not used on this path.
      data.rows.forEachIndexed { i, row -> rows[i] = row }
      onLoaded(data, true)
      return
    }
    // Clamped to nRows. Offset 250, limit 100, nRows 300 gives end 300, fetched as 250..300.
    // Offset 0, limit 250 is fetched as 0..100, 100..200 and 200..250.
    val end = min(offset + limit, nRows)
    var start = offset
    while (start < end) {
      // Checked before each chunk, so a cancel takes effect between chunks.
      indicator?.checkCanceled()
      val chunkEnd = min(start + CHUNK_SIZE, end)
      val data = provider.dataFrameGetData(commandExecutor, dataId, currentExpression, start, chunkEnd)
      data.rows.forEachIndexed { i, row -> rows[start + i] = row }
      start = chunkEnd
      // The flag is true only for the final chunk, and the cache already holds that chunk's rows
      // when onLoaded runs.
      onLoaded(data, start >= end)
    }
  }

  override val dimensionText: String? get() = info.dim
  override val tableType: String? get() = info.tableType
  override val documentationUrl: String? get() = info.documentationUrl

  companion object {
    const val CHUNK_SIZE = 100
  }
}
