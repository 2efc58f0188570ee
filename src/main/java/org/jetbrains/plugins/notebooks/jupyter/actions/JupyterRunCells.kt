/*
 * Queues notebook cells for execution and reports failures and debugger conflicts. runCells
 * commits the document and keeps only the code cells. It marks each one executing in the model and
 * submits one task per cell to the project's execution manager. Each task reports errors through a
 * notification. The debugger checks look up the session by the notebook's session path.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.debugger.JupyterDebugSessionManager
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * runCells takes this mode but never reads it.
 */
enum class CellRunMode { RUN }

/** Listeners of [CELL_EXECUTED]. */
interface CellExecutionListener

/**
 * Queues the code cells among [cells], in the given order; other cells are left alone. A console
 * passes the notebook whose session it uses as [virtualFileForSession].
 */
@Suppress("UNUSED_PARAMETER")
fun runCells(project: Project,
             cells: List<Pair<JupyterPsiCell, NotebookIntervalPointer>>,
             editor: Editor,
             notebookVirtualFile: BackedNotebookVirtualFile,
             mode: CellRunMode = CellRunMode.RUN,
             virtualFileForSession: VirtualFile = notebookVirtualFile.file) {
  // The tasks take the cells' text from the PSI, so it must match the document.
  PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  // The type is read through the pointer now; a pointer whose cell is gone yields null and is
  // dropped.
  val codeCells = cells.filter { (_, pointer) -> pointer.get()?.type == NotebookCellLines.CellType.CODE }
  for ((cell, pointer) in codeCells) {
    // Checked again in case the cell vanished. The ordinal indexes the model's cell list, so the
    // model must list cells in the text's order.
    val ordinal = pointer.get()?.ordinal ?: continue
    // Set before the task is submitted.
    getNotebook(notebookVirtualFile).cells[ordinal].isExecuting = true
    // isRunAll is true only if more than one code cell passed the filter. Two code cells and one
    // markdown cell give true; one code cell and two markdown cells give false.
    val options = JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.RUN, pointer, isRunAll = codeCells.size > 1)
    // One task per cell, submitted in list order. The session file defaults to the notebook
    // itself.
    JupyterCellExecutionManager.getInstance(project).submitTask(
      JupyterExecutionTask(cell, options, emptyList(), null, notebookVirtualFile,
                           { notifyRunError(project, it) }, project, BackedNotebookVirtualFile(virtualFileForSession)))
  }
}

/**
 * Logs the failure and shows it as an error, using toString when the exception has no message.
 */
private fun notifyRunError(project: Project, e: Throwable) {
  JupyterCellExecutionManager.LOG.warn(e)
  Notification("Jupyter", JupyterBundle.message("notification.title.cell.run.failed"), e.message ?: e.toString(),
               NotificationType.ERROR).notify(project)
}

/**
 * Looks up the debug session by the path that JupyterCellExecutionManager.getSessionPath derives
 * from the notebook.
 */
fun isUnderDebugger(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Boolean =
  JupyterDebugSessionManager.getInstance(project).isDebugInSession(JupyterCellExecutionManager.getSessionPath(notebookVirtualFile))

/** True (after telling the user) when the cell's notebook is being debugged. */
fun showWarningIfUnderDebugger(project: Project, cell: JupyterPsiCell): Boolean {
  // A cell without a backing notebook is never reported as being debugged.
  val notebookVirtualFile = JupyterCellExecutionManager.getJupyterBackedVirtualFile(cell) ?: return false
  if (!isUnderDebugger(project, notebookVirtualFile)) return false
  Notification("Jupyter", JupyterBundle.message("notification.title.under.debugger"),
               JupyterBundle.message("notification.content.under.debugger"), NotificationType.WARNING).notify(project)
  // True only after the warning was shown, so a caller can stop.
  return true
}
