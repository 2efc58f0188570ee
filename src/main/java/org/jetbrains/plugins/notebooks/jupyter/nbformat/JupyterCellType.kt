package org.jetbrains.plugins.notebooks.jupyter.nbformat

enum class JupyterCellType { CODE, MARKDOWN, RAW, UNDEFINED }

/** The default name of each cell type: its marker line in the notebook text. */
val cellNames: Map<JupyterCellType, String> = mapOf(
  JupyterCellType.CODE to "#%%",
  JupyterCellType.MARKDOWN to "#%% md",
  JupyterCellType.RAW to "#%% raw",
)
