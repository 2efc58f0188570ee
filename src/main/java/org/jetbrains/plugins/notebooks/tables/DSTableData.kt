package org.jetbrains.plugins.notebooks.tables

/** Rows of a table (row-name cells first), as text. */
class DSTableData(val dataId: DataId, val rows: List<List<String>>)
