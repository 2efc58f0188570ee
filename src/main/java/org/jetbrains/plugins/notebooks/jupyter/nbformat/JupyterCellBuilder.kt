/*
 * Describes a mutable cell under construction, with its own metadata, that can be checked against
 * a notebook schema and then built into a cell.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.lang.Language

interface JupyterCellBuilder : JupyterMetadataAware<JsonNode> {
  var cellType: JupyterCellType
  var language: Language?
  var executionCount: Int?
  var collapsed: Boolean
  var source: CharSequence
  fun isCompatible(notebookSchema: JupyterNotebookSchema): Boolean
  fun build(): JupyterCell
}
