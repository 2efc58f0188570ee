/*
 * Editor actions that pass the event to doRunCell, doRunAllAbove or doRunAllBelow, plus one that
 * interrupts execution for the event's notebook. All of them are enabled only with a notebook
 * editor.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager

class JupyterRunCellAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    doRunCell(e)
  }
}

class JupyterRunAllAboveAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) = doRunAllAbove(e)
}

class JupyterRunAllBelowAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) = doRunAllBelow(e)
}

class JupyterInterruptKernelAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Takes the context's file, not the editor's, and does nothing if it is no notebook.
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    // Interruption is per notebook file, not per cell.
    JupyterCellExecutionManager.getInstance(project).interrupt(file)
  }
}
