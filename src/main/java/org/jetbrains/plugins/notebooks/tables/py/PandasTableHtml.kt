/*
 * Turns pandas' HTML table into frame info and row data with regexes. rows() cuts out the first
 * thead or tbody, then each tr, then that row's th and td cells, which are trimmed and unescaped.
 */
package org.jetbrains.plugins.notebooks.tables.py

import org.jetbrains.plugins.notebooks.tables.DSTableData
import org.jetbrains.plugins.notebooks.tables.DataId
import org.jetbrains.plugins.notebooks.tables.api.DSDataFrameInfo

// Reading pandas' `to_html` / `_repr_html_` tables: header cells in <thead>, each body row starting with its index
// cells (<th>), then the values (<td>). A truncated frame has a "..." row and column and a "<p>N rows × M columns</p>".

private val THEAD = Regex("<thead>(.*?)</thead>", RegexOption.DOT_MATCHES_ALL)
private val TBODY = Regex("<tbody>(.*?)</tbody>", RegexOption.DOT_MATCHES_ALL)
private val ROW = Regex("<tr[^>]*>(.*?)</tr>", RegexOption.DOT_MATCHES_ALL)
/**
 * The backreference makes a th end at its closing th tag and a td at its closing td tag; any tags
 * inside a cell stay in its text.
 */
private val CELL = Regex("<(th|td)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL)
private val DIMENSIONS = Regex("<p>((\\d+) rows × \\d+ columns)</p>")

private class HtmlCell(val isHeader: Boolean, val text: String)

private fun rows(section: Regex, html: String): List<List<HtmlCell>> {
  val content = section.find(html)?.groupValues?.get(1) ?: return emptyList()
  return ROW.findAll(content).map { row ->
    CELL.findAll(row.groupValues[1]).map { HtmlCell(it.groupValues[1] == "th", unescape(it.groupValues[2].trim())) }.toList()
  }.toList()
}

/**
 * &amp; goes last, so "&amp;lt;" becomes "&lt;", not "<".
 */
private fun unescape(s: String): String =
  s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

fun parseTableHtmlToFrameInfo(html: String): DSDataFrameInfo {
  val body = rows(TBODY, html)
  // The number of leading th cells in the first body row gives the index width; an empty body
  // counts as 1.
  val indexColumnWidth = body.firstOrNull()?.takeWhile { it.isHeader }?.size ?: 1
  val header = rows(THEAD, html).firstOrNull().orEmpty().map { it.text }
  val dimensions = DIMENSIONS.find(html)
  val cols = header.drop(indexColumnWidth)
  // Truncated output shows only some rows, so the count comes from the <p> line: with "<p>250 rows
  // × 2 columns</p>" it is 250, and without that line it is the number of body rows.
  val rows = dimensions?.groupValues?.get(2)?.toInt() ?: body.size
  return DSDataFrameInfo(rows, indexColumnWidth, cols, dim = dimensions?.groupValues?.get(1) ?: "$rows rows × ${cols.size} columns")
}

/**
 * Each row keeps its index cells first, as they are shown.
 */
fun parseTableHtmlToData(id: DataId, tableHtml: String): DSTableData =
  DSTableData(id, rows(TBODY, tableHtml).map { row -> row.map { it.text } })
