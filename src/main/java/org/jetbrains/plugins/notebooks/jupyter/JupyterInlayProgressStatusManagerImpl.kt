/*
 * Keeps the in-memory execution status shown in Jupyter cell inlays, and records which session
 * last produced output for each cell. Both maps are keyed by cell pointers and guarded by the
 * instance monitor, because some calls arrive off the EDT. A cell becomes RUNNING on
 * executionSubmitted, gets a fresh timestamp on executionStarted, and ends as STOPPED_OK or
 * STOPPED_ERROR on executionStopped. getProgressStatus falls back to the execution time saved in
 * the notebook cell. When a session is deleted or an editor disposed, that editor's statuses are
 * dropped on the EDT and Listener subscribers learn which pointers were cleared.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.time.LocalDateTime
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.core.impl.file.originFile
import org.jetbrains.plugins.notebooks.editor.getAllIntervalPointers
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionStatus
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.editor.getJupyterEditorByOriginalVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.preview.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.InlayProgressStatus
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.StatusDateTimeStamp

class JupyterInlayProgressStatusManagerImpl(project: Project) : JupyterInlayProgressStatusManager, Disposable {

  /**
   * Latest status per cell; an entry here takes precedence over notebook metadata in
   * getProgressStatus.
   */
  private val cellStatus: MutableMap<NotebookIntervalPointer, InlayProgressStatus> = mutableMapOf()

  /**
   * Pointers of cells with output, mapped to the id of the session where the output occurred.
   * */
  private val cellsWithOutput: MutableMap<NotebookIntervalPointer, String> = mutableMapOf()

  init {
    // The connection is registered under this Disposable, so the subscription ends when the
    // manager is disposed.
    project.messageBus
      .connect(this)
      .subscribe(JupyterRuntimeService.Listener.TOPIC, object : JupyterRuntimeService.Listener {
        override fun sessionCreated(session: JupyterNotebookSession) {}
        override fun sessionDeleted(session: JupyterNotebookSession) {
          // clearDataAndCallListener asserts the EDT, so the clean-up is posted there, and any
          // missing link from session to editor skips it. Output markers are kept, so hasOutput
          // for a later session no longer matches the old session id.
          invokeLater {
            val virtualFile = session.virtualFile ?: return@invokeLater
            val originFile = virtualFile.originFile ?: return@invokeLater
            val editor = getJupyterEditorByOriginalVirtualFile(originFile) ?: return@invokeLater
            clearDataAndCallListener(editor, clearCellsWithOutput = false)
          }
        }
      })
  }

  override fun dispose() {
  }

  @Synchronized
  override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
    // A new run forgets earlier output, so hasOutput stays false until outputAdded is called
    // again.
    cellsWithOutput -= cellPointer
    updateCellStatus(
      cellPointer,
      ProgressStatus.RUNNING,
      JupyterBundle.message("jupyter.inlay.progress.status.running")
    )
  }

  /**
   * Refreshes the status of a cell that is already running when the executionStarted event has been handled.
   * The running status itself is set in method [executionSubmitted].
   */
  @Synchronized
  override fun executionStarted(cellPointer: NotebookIntervalPointer) {
    val status = cellStatus[cellPointer]
    // Only a cell still marked RUNNING is refreshed, so a cell that was cleared or stopped in the
    // meantime keeps its state.
    if (status?.progress == ProgressStatus.RUNNING) {
      updateCellStatus(cellPointer, ProgressStatus.RUNNING)
    }
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean =
    synchronized(this) { cellsWithOutput[cellPointer] == session.sessionId }

  override fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession) {
    synchronized(this) {
      cellsWithOutput[cellPointer] = session.sessionId
    }
  }

  @Synchronized
  override fun executionStopped(cellPointer: NotebookIntervalPointer, editor: Editor, jupyterStatus: JupyterExecutionStatus) {
    if (jupyterStatus == JupyterExecutionStatus.OK) {
      val status = updateCellStatus(cellPointer, ProgressStatus.STOPPED_OK)
      // The finish stamp is also written into the notebook cell, so getProgressStatusFromMetadata
      // can show it after the in-memory status is gone. The pointer must still resolve here,
      // because `!!` throws on null.
      val cells: List<JupyterCell> = getNotebook(editor).notebook.cells
      val cell = cells[cellPointer.get()!!.ordinal]
      cell.executionTime = status.statusDateTimeStamp
    }
    else {
      val status = cellStatus[cellPointer]
      if (status?.progress == ProgressStatus.RUNNING) {
        // Only a cell that is still running is marked as stopped with an error
        updateCellStatus(cellPointer, ProgressStatus.STOPPED_ERROR)
        // The failed cell keeps STOPPED_ERROR, while every cell of this editor still marked
        // RUNNING loses its status.
        clearStatusForEachCell(editor)
      }
    }
  }

  /**
   * This method is not synchronized itself, so callers must already hold the monitor.
   */
  private fun updateCellStatus(cell: NotebookIntervalPointer,
                               progressStatus: ProgressStatus,
                               @Nls statusText: String = ""): InlayProgressStatus {
    val updatedStatus = InlayProgressStatus(progressStatus, statusText, createStatusTimeStamp(cell))
    cellStatus[cell] = updatedStatus
    return updatedStatus
  }

  @Synchronized
  override fun clearStatusForEachCell(editor: Editor) {
    val pointerFactory = NotebookIntervalPointerFactory.get(editor)
    val pointersToRemove = NotebookCellLines.get(editor).intervals
      .asSequence()
      .mapNotNull {
        // Each interval is mapped to a pointer and kept only if its stored status is RUNNING, so
        // stopped statuses survive.
        val pointer = pointerFactory.create(it)
        pointer.takeIf { cellStatus[it]?.progress == ProgressStatus.RUNNING }
      }
      .toSet()
    cellStatus -= pointersToRemove
    cleanupObsoletePointers()
  }

  @Synchronized
  override fun getProgressStatus(editor: Editor, cellPointer: NotebookIntervalPointer): InlayProgressStatus? =
    cellStatus[cellPointer] ?: getProgressStatusFromMetadata(editor, cellPointer)

  /**
   * This path is used only when no in-memory status exists. A cell with a saved execution time
   * yields STOPPED_OK with empty text, and any other cell yields null.
   */
  private fun getProgressStatusFromMetadata(editor: Editor, cellPointer: NotebookIntervalPointer): InlayProgressStatus? {
    val notebook = getNotebook(editor)
    val cell: JupyterCell = notebook.notebook.cells[cellPointer.get()!!.ordinal]
    val statusDateTimeStamp = cell.executionTime ?: return null
    return InlayProgressStatus(ProgressStatus.STOPPED_OK, "", statusDateTimeStamp)
  }

  override fun disposeEditor(editor: Editor) {
    clearDataAndCallListener(editor, clearCellsWithOutput = true)
  }

  private fun clearDataAndCallListener(editor: Editor, clearCellsWithOutput: Boolean) {
    ApplicationManager.getApplication().assertIsDispatchThread()

    // Only statuses of this editor's cells are removed, and the pointers are collected before the
    // lock is taken.
    val cells = editor.getAllIntervalPointers().toSet()

    val removedCellPointers = synchronized(this) {
      val removedCellPointers = cellStatus.keys.intersect(cells)
      cellStatus.keys -= removedCellPointers
      // Session deletion keeps the output markers, while disposing the editor drops them as well.
      if (clearCellsWithOutput) {
        cellsWithOutput.keys -= cells
      }
      removedCellPointers
    }
    // cleanupObsoletePointers takes the monitor again on its own.
    cleanupObsoletePointers()

    // Listeners run synchronously on the EDT, outside the lock, and receive exactly the pointers
    // whose statuses were removed; this set may be empty.
    ApplicationManager.getApplication()
      .messageBus
      .syncPublisher(JupyterInlayProgressStatusManager.Listener.TOPIC)
      .allCellsStatusesCleared(editor, removedCellPointers)
  }

  // Drops pointers whose cells no longer exist
  @Synchronized
  private fun cleanupObsoletePointers() {
    // A pointer whose get() returns null no longer refers to any cell.
    cellStatus.keys.removeAll { it.get() == null }
    cellsWithOutput.keys.removeAll { it.get() == null }
  }

  override fun buildStoppedStatus(progressStatus: ProgressStatus): InlayProgressStatus {
    // Built only from the given progress, leaving text and timestamp to InlayProgressStatus
    // defaults.
    return InlayProgressStatus(progressStatus)
  }

  /**
   * The start time is carried over from the previous status, or null if there was none, and the
   * end time is always now. Example: a prior status with start 10:00 that is refreshed at 10:05
   * yields start 10:00 and end 10:05.
   */
  private fun createStatusTimeStamp(cellPointer: NotebookIntervalPointer): StatusDateTimeStamp = StatusDateTimeStamp(
    statusStartDateTime = cellStatus[cellPointer]?.statusDateTimeStamp?.statusStartDateTime,
    statusEndDateTime = LocalDateTime.now()
  )
}
