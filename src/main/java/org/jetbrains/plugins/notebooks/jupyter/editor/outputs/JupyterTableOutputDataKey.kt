package org.jetbrains.plugins.notebooks.jupyter.editor.outputs

import org.jetbrains.plugins.notebooks.tables.py.DSTableDataType
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/** A cell's table output: its result's text ([data]) and the execution that made it. */
data class JupyterTableOutputDataKey(
  val interval: NotebookCellLines.Interval,
  val cellPointer: NotebookIntervalPointer,
  val executionCount: Int?,
  val data: String,
  val dataType: DSTableDataType,
)
