/*
 * Holds, as compile-time constants, the JSON keys of an nbformat 4 cell object, such as
 * "cell_type", "source", "outputs" and "metadata".
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

/** Field names of nbformat 4 cells. */
object JupyterNotebookSchema {
  const val cellTypeFieldName = "cell_type"
  const val cellExecutionCountFieldName = "execution_count"
  const val cellOutputsFieldName = "outputs"
  const val cellMetadataFieldName = "metadata"
  const val cellCollapsedFieldName = "collapsed"
  const val cellSourceFieldName = "source"
  const val cellIsExecutingMetadataFieldName = "executing"
}
