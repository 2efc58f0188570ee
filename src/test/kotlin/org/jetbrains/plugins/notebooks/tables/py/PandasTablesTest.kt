/*
 * Checks the parsing of pandas output that feeds table views: HTML tables into frame info and row
 * data, sort commands built from Swing sort keys, and the frame info JSON with its dimension text.
 * All inputs are literal strings, so no kernel is needed.
 */
package org.jetbrains.plugins.notebooks.tables.py

import javax.swing.RowSorter
import javax.swing.SortOrder
import org.jetbrains.plugins.notebooks.tables.DSTableDataException
import org.jetbrains.plugins.notebooks.tables.DataId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PandasTablesTest {
  // What pandas 1.5 shows for a 250-row frame: the first and last rows around a "..." row.
  private val truncated = """
    <div><style scoped>.dataframe thead th { text-align: right; }</style>
    <table border="1" class="dataframe">
      <thead><tr style="text-align: right;"><th></th><th>a</th><th>b &amp; c</th></tr></thead>
      <tbody>
        <tr><th>0</th><td>0</td><td>x&lt;y</td></tr>
        <tr><th>1</th><td>1</td><td>1</td></tr>
        <tr><th>...</th><td>...</td><td>...</td></tr>
        <tr><th>249</th><td>249</td><td>4</td></tr>
      </tbody>
    </table>
    <p>250 rows × 2 columns</p></div>
  """.trimIndent()

  @Test
  fun `html of a truncated frame`() {
    // The row count, 250, comes from the footer line and not from the four body rows. One th per
    // body row gives an index column width of 1. HTML entities are decoded in both headers and
    // cells.
    val info = parseTableHtmlToFrameInfo(truncated)
    assertEquals(250, info.rows)
    assertEquals(1, info.indexColumnWidth)
    assertEquals(listOf("a", "b & c"), info.cols)
    assertEquals("250 rows × 2 columns", info.dim)

    // The "..." row is kept as a row of its own, so the data has four rows, each with the index
    // first.
    val data = parseTableHtmlToData(DataId(), truncated)
    assertEquals(listOf("0", "0", "x<y"), data.rows[0])
    assertEquals(listOf("...", "...", "..."), data.rows[2])
    assertEquals(4, data.rows.size)
  }

  @Test
  fun `html of a whole frame with a two-level index`() {
    // Two th cells per row give an index width of 2; with no footer, the row count comes from the
    // two body rows, and the dimension text is built from it.
    val html = "<table><thead><tr><th></th><th></th><th>v</th></tr></thead><tbody>" +
               "<tr><th>x</th><th>1</th><td>10</td></tr><tr><th>y</th><th>2</th><td>20</td></tr></tbody></table>"
    val info = parseTableHtmlToFrameInfo(html)
    assertEquals(2, info.rows)
    assertEquals(2, info.indexColumnWidth)
    assertEquals(listOf("v"), info.cols)
    assertEquals("2 rows × 1 columns", info.dim)
  }

  @Test
  fun `sort command for two keys`() {
    val keys = listOf(RowSorter.SortKey(2, SortOrder.DESCENDING), RowSorter.SortKey(1, SortOrder.ASCENDING))
    // Key column numbers index the names list, whose entry 0 is the index column: 2 is b and 1 is
    // a, and DESCENDING becomes False.
    assertEquals("(Out[3]).sort_values(by=[\"b\", \"a\"], ascending=[False, True])", getSortCommand("Out[3]", keys, listOf("", "a", "b")))
    // Null names, as for a Series, leave out by.
    assertEquals("(Out[4]).sort_values(ascending=False)", getSortCommand("Out[4]", keys.take(1), null))
    // An UNSORTED key leaves the expression unchanged, without parentheses.
    assertEquals("Out[3]", getSortCommand("Out[3]", listOf(RowSorter.SortKey(1, SortOrder.UNSORTED)), listOf("", "a")))
  }

  @Test
  fun `info parsing and dimensions`() {
    val info = parseDataFrameInfo("{\"rows\": 250, \"index\": 1, \"cols\": [\"a\", \"b\"]}\n")
    assertEquals(listOf(250, 1, listOf("a", "b")), listOf(info.rows, info.indexColumnWidth, info.cols))
    // With null, the text comes from info's row count and column count: 250 and 2.
    setDataFrameDimensions(null, info)
    assertEquals("250 rows × 2 columns", info.dim)
    // For a Series the row count is read from Length: 250 in its printed form, with one column.
    setSeriesDimensions("0    0\n      ..\nName: b, Length: 250, dtype: int64", info)
    assertEquals("250 rows × 1 columns", info.dim)
    // Text that is not the info JSON, such as a traceback, throws DSTableDataException.
    assertThrows<DSTableDataException> { parseDataFrameInfo("Traceback (most recent call last): NameError") }
  }
}
