package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import java.util.EventListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionStatus
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.InlayProgressStatus
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus

/**
 * Tracks per-cell execution status for progress inlays. Some calls arrive off the EDT, so
 * implementations must tolerate concurrent access.
 */
interface JupyterInlayProgressStatusManager {

  /**
   * Call when a jupyter code cell was queued for execution.
   */
  fun executionSubmitted(cellPointer: NotebookIntervalPointer)

  /**
   * Call when a jupyter code cell has started execution.
   * This method may be called in non-EDT.
   * This is different from [executionSubmitted]!
   */
  fun executionStarted(cellPointer: NotebookIntervalPointer)

  /**
   * Returns true if the cell [cellPointer] has output produced in [session].
   * */
  fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean

  /**
   * Call when a jupyter code has output.
   */
  fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession)

  /**
   * Call when a jupyter code cell finished execution.
   */
  fun executionStopped(cellPointer: NotebookIntervalPointer, editor: Editor, jupyterStatus: JupyterExecutionStatus)

  /**
   * Call when need to rebuild an inlay.
   * This method may be called in non-EDT.
   */
  fun getProgressStatus(editor: Editor, cellPointer: NotebookIntervalPointer): InlayProgressStatus?

  /**
   * Clears the running status of each cell of the editor.
   */
  fun clearStatusForEachCell(editor: Editor)

  /**
   * Drops everything kept for the editor's cells and tells Listener subscribers which pointers
   * lost their status.
   */
  fun disposeEditor(editor: Editor)

  /**
   * Builds a status carrying only the given progress, with no text or timestamp.
   */
  fun buildStoppedStatus(progressStatus: ProgressStatus): InlayProgressStatus

  /**
   * Published on the application message bus, so subscribers hear about every editor.
   */
  fun interface Listener : EventListener {

    /**
     * Called when all data is cleaned for one editor.
     * This method is called in EDT.
     */
    fun allCellsStatusesCleared(editor: Editor, cellPointers: Collection<NotebookIntervalPointer>)

    companion object {
      // JvmField exposes TOPIC to Java as a static field. The topic is named after the listener's
      // fully qualified class name.
      @JvmField
      val TOPIC: Topic<Listener> = Topic.create(Listener::class.java.name, Listener::class.java)
    }
  }
}
