/*
 * Declares a notebook cell as mutable properties for its type, source, outputs and execution
 * state, plus metadata, with asJson giving the cell's serialised form.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.StatusDateTimeStamp

interface JupyterCell : JupyterMetadataAware<JsonNode> {
  var cellType: JupyterCellType
  val language: Language?
  var executionCount: Int?
  var isExecuting: Boolean
  var collapsed: Boolean
  var source: CharSequence
  var outputs: JupyterOutputs?
  var executionTime: StatusDateTimeStamp?
  fun asJson(): CharSequence
}
