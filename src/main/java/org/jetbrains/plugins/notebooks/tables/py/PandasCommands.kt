package org.jetbrains.plugins.notebooks.tables.py

import com.fasterxml.jackson.databind.JsonNode
import javax.swing.RowSorter
import javax.swing.SortOrder
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.tables.DSTableDataException
import org.jetbrains.plugins.notebooks.tables.api.DSDataFrameInfo

// Python code run in the kernel for a pandas value given by an expression. The frame is printed whole (no
// truncation) only for the requested rows.

/** Prints the frame's row count, index width and column names as JSON. */
fun getInfoCommand(expression: String, isDisplaySupported: Boolean): String =
  "print((lambda df: __import__('json').dumps({'rows': len(df), 'index': df.index.nlevels, " +
  "'cols': [str(c) for c in df.columns]}))($expression))"

/** Shows rows [start, end) as pandas' HTML: displayed where display data is supported, printed otherwise. */
fun getSliceCommand(expression: String, start: Int, end: Int, isDisplaySupported: Boolean): String {
  val slice = "($expression).iloc[$start:$end]"
  return "with __import__('pandas').option_context('display.max_rows', None, 'display.max_columns', None):\n" +
         (if (isDisplaySupported) "    display($slice)\n" else "    print($slice.to_html())\n")
}

/** Sorted by the keys in order; [columns] null means a Series (sorted by its values). */
fun getSortCommand(expression: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>?): String {
  val keys = sortKeys.filter { it.sortOrder != SortOrder.UNSORTED }
  if (keys.isEmpty()) return expression
  val ascending = keys.map { if (it.sortOrder == SortOrder.ASCENDING) "True" else "False" }
  if (columns == null) return "($expression).sort_values(ascending=${ascending.first()})"
  val by = keys.joinToString(", ", "[", "]") { jackson.writeValueAsString(columns[it.column]) }
  return "($expression).sort_values(by=$by, ascending=${ascending.joinToString(", ", "[", "]")})"
}

@Throws(DSTableDataException::class)
fun parseDataFrameInfo(output: String): DSDataFrameInfo {
  val json: JsonNode = try {
    jackson.readTree(output)
  }
  catch (e: Exception) {
    throw DSTableDataException("Failed to get the table's info: $output", e)
  }
  if (json?.has("rows") != true) throw DSTableDataException("Failed to get the table's info: $output")
  return DSDataFrameInfo(json["rows"].asInt(), json["index"].asInt(), json["cols"].map { it.asText() })
}

// pandas ends a truncated frame's HTML with "<p>250 rows × 2 columns</p>".
private val HTML_DIMENSIONS = Regex("<p>(\\d+ rows × \\d+ columns)</p>")

// A Series' text ends with "Name: b, Length: 250, dtype: int64" (Length only when truncated).
private val SERIES_LENGTH = Regex("Length: (\\d+)")

fun setDataFrameDimensions(textTableOutput: String?, info: DSDataFrameInfo) {
  info.dim = textTableOutput?.let { HTML_DIMENSIONS.find(it)?.groupValues?.get(1) } ?: "${info.rows} rows × ${info.cols.size} columns"
}

fun setSeriesDimensions(textTableOutput: String?, info: DSDataFrameInfo) {
  val rows = textTableOutput?.let { SERIES_LENGTH.find(it)?.groupValues?.get(1) } ?: info.rows.toString()
  info.dim = "$rows rows × 1 columns"
}
