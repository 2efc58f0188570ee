/*
 * Defines the contract of a table viewer keyed by a DataId. It reports the table's shape and
 * column metadata, serves cell values, and loads cells lazily or rows in chunks. It also produces
 * sorted viewers. Registering with a parent and disposing do nothing by default, so an
 * implementation overrides them only when it holds resources.
 */
package org.jetbrains.plugins.notebooks.tables.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NlsContexts
import javax.swing.RowSorter
import org.jetbrains.plugins.notebooks.tables.DSTableData
import org.jetbrains.plugins.notebooks.tables.DataId
import kotlin.reflect.KClass

interface DSTableViewer : Disposable {
  val dataId: DataId

  val currentExpression: String
  val nColumns: Int
  val nRows: Int
  val indexColumnWidth: Int
  val loadFullTable: Boolean

  fun getColumnName(index: Int): @NlsContexts.ColumnName String
  fun getColumnType(index: Int): KClass<out Any>
  fun isColumnSortable(index: Int): Boolean
  fun isRowNames(index: Int): Boolean
  fun getValueAt(row: Int, col: Int): Any?
  fun ensureLoaded(row: Int, col: Int, onLoadCallback: (() -> Unit)? = null): Boolean
  /**
   * Returns a viewer, and callers read the sorted order from the returned value.
   */
  fun sortBy(sortKeys: MutableList<out RowSorter.SortKey>): DSTableViewer
  /**
   * Delivers the rows that start at offset, up to limit, through onLoaded, and the indicator may
   * be null.
   */
  fun loadInChunks(
    indicator: ProgressIndicator?,
    offset: Int,
    limit: Int,
    onLoaded: (DSTableData, Boolean) -> Unit,
  )


  fun registerDisposable(parent: Disposable) {}
  override fun dispose() {}

  val dimensionText: String?
  val tableType: String?
  val documentationUrl: String?

}
