package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayManager
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * The cell's outputs or status changed: the editor lays its cell inlays out again, on the EDT.
 */
@Suppress("UNUSED_PARAMETER")
fun Editor.notifyOutputChange(cellPointer: NotebookIntervalPointer) {
  val manager = NotebookCellInlayManager.get(this) ?: return
  ApplicationManager.getApplication().invokeLater { manager.update() }
}
