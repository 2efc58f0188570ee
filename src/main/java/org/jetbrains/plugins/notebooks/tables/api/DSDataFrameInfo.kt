/*
 * Holds the row count, index column width and column names of a data frame, with optional
 * dimension text, table type and documentation link.
 */
package org.jetbrains.plugins.notebooks.tables.api

data class DSDataFrameInfo(val rows: Int,
                           val indexColumnWidth: Int,
                           val cols: List<String>,
                           var dim: String? = null,
                           var tableType: String? = null,
                           var documentationUrl: String? = null)
