/*
 * Lets a table viewer run commands in the kernel session that the notebook had when the executor
 * was created, and tells the viewer's listeners when that session ends and when cells finish
 * running. The session is captured once. executeCommand compares it with the notebook's current
 * session on each call and returns an empty string when they differ or when there was none. All
 * listeners share one message-bus connection. The first addSessionListener opens it and
 * removeSessionListener closes it once the list is empty. Both methods are synchronized, so the
 * connection is opened and closed only once per cycle. getContentName turns 3 into "Out[3]".
 */
package org.jetbrains.plugins.notebooks.jupyter.tables

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.python.debugger.pydev.TableCommandType
import com.jetbrains.python.debugger.pydev.tables.CommandOutputType
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.variables.JupyterVarsCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSSessionListener
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/** The Out[n] expression that gives execution n's result in the kernel. */
fun Int.getContentName(): String = "Out[$this]"

/**
 * Runs a table's commands in the notebook's kernel session that was current at creation; its listeners learn when that
 * session goes away.
 */
internal class JupyterTableCommandExecutor(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val cell: JupyterPsiCell,
  cellPointer: NotebookIntervalPointer,
  editor: EditorImpl,
) : DSTableCommandExecutor {
  /**
   * Captured at construction, so a later kernel restart yields a different session, and
   * executeCommand then returns "".
   */
  private val session: JupyterNotebookSession? = JupyterRuntimeService.getInstance(project).getSession(notebookFile.virtualFile)
  /**
   * Copy-on-write lets the bus callbacks iterate while listeners are being added or removed.
   */
  private val listeners = CopyOnWriteArrayList<DSSessionListener>()
  private var connection: MessageBusConnection? = null

  override val isDisplaySupported: Boolean = true

  // Only the session the table came from has its value; no command starts a new one.
  override fun executeCommand(command: String, type: TableCommandType, outputType: CommandOutputType): String =
    if (session == null || JupyterRuntimeService.getInstance(project).getSession(notebookFile.virtualFile) != session) ""
    else JupyterVarsCommandExecutor.getInstance(project).executeCommands(listOf(command), notebookFile.virtualFile, cell, outputType)

  @Synchronized
  override fun addSessionListener(listener: DSSessionListener) {
    listeners.add(listener)
    // Only the first listener opens the connection; later listeners are served by the same two
    // subscriptions.
    if (connection == null) {
      connection = project.messageBus.connect().apply {
        subscribe(JupyterRuntimeService.Listener.TOPIC, object : JupyterRuntimeService.Listener {
          override fun sessionDeleted(session: JupyterNotebookSession) {
            // Compared with the captured session, so deleting any other session, including a newer
            // one for this notebook, is ignored.
            if (session == this@JupyterTableCommandExecutor.session) listeners.forEach { it.sessionStopped() }
          }
        })
        // Cells that ran give the table a new frame to reload from.
        subscribe(JupyterCellExecutionListener.TOPIC, object : JupyterCellExecutionListener {
          override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
            if (notebookVirtualFile == notebookFile) listeners.forEach { it.frameChanged() }
          }
        })
      }
    }
  }

  @Synchronized
  override fun removeSessionListener(listener: DSSessionListener) {
    listeners.remove(listener)
    // Disconnecting drops both subscriptions, and a later addSessionListener connects again.
    if (listeners.isEmpty()) {
      connection?.disconnect()
      connection = null
    }
  }
}
