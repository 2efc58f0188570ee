package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/**
 * Per kernel session: the code requests still waiting for their reply, the other messages sent,
 * and the cells whose asynchronous output has not finished loading.
 */
internal class MessageTracker {
  private class SessionMessages {
    val codeMessages = LinkedHashMap<String, JupyterExecutionTask>()
    val nonCodeMessages = HashSet<String>()
    val asyncOutputs = HashSet<NotebookIntervalPointer>()
  }

  private val sessions = HashMap<String, SessionMessages>()

  private fun session(sessionId: String) = sessions.getOrPut(sessionId) { SessionMessages() }

  @Synchronized
  fun codeMessageExecuted(sessionId: String, messageId: String, task: JupyterExecutionTask) {
    session(sessionId).codeMessages[messageId] = task
  }

  @Synchronized
  fun nonCodeMessageExecuted(sessionId: String, messageId: String) {
    session(sessionId).nonCodeMessages += messageId
  }

  @Synchronized
  fun asyncOutputArrived(sessionId: String, cellPointer: NotebookIntervalPointer) {
    session(sessionId).asyncOutputs += cellPointer
  }

  @Synchronized
  fun asyncOutputLoaded(sessionId: String, cellPointer: NotebookIntervalPointer) {
    session(sessionId).asyncOutputs -= cellPointer
  }

  @Synchronized
  fun shouldRequestNewAsyncComponent(sessionId: String, cellPointer: NotebookIntervalPointer): Boolean =
    cellPointer in session(sessionId).asyncOutputs

  /**
   * Forgets [messageId] (when given) and tells whether nothing sent for [notebookVirtualFile] in this
   * session is still running or loading.
   */
  @Synchronized
  fun handleExecutionFinished(sessionId: String,
                              messageId: String?,
                              project: Project,
                              notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val messages = session(sessionId)
    if (messageId != null) messages.codeMessages.remove(messageId)
    return messages.asyncOutputs.isEmpty() &&
           messages.codeMessages.values.none { it.project == project && it.notebookVirtualFile == notebookVirtualFile }
  }

  @Synchronized
  fun clear() {
    sessions.clear()
  }
}
