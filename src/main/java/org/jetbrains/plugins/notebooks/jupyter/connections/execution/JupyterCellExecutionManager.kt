/*
 * Runs notebook code on a per-project service and writes the kernel's replies back into the cells.
 * Submitted tasks go to JupyterTaskQueues, which hand each one back to executeTask. That method
 * clears the cell's old outputs on the EDT, gets a session (recreating it once if the kernel
 * terminated) and sends the source together with a list of callbacks. The two inner callbacks move
 * kernel messages onto the EDT and update outputs, execution counts and progress inlays there.
 * MessageTracker records sent messages per session and decides when a run has finished, which is
 * then published on JupyterCellExecutionListener.TOPIC.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.editor.getAllIntervalPointers
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.JupyterInlayProgressStatusManager
import org.jetbrains.plugins.notebooks.jupyter.getAllEditorsByJupyterVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.notifyOutputChange
import org.jetbrains.plugins.notebooks.jupyter.actions.isUnderDebugger
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterCellExecutionCallbackFactory
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallback
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterClearOutputMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageChannel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterOutputsBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.introspectionInfo
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowManager
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer
import java.io.IOException
import java.lang.invoke.MethodHandles

/**
 * One instance per project, obtained through getInstance; dispose drops queued tasks, tracker
 * state and pending clears.
 */
class JupyterCellExecutionManager(val project: Project) : Disposable {

  private val messageTracker = MessageTracker()
  /**
   * The queues call back into executeTask for each task they run, so execution order is decided by
   * JupyterTaskQueues.
   */
  private val taskQueues = JupyterTaskQueues(::executeTask)
  /**
   * Cells whose last clear_output asked to wait; the next output for such a cell drops the old
   * outputs before adding itself. Written only inside EDT blocks in this class, and emptied on
   * dispose.
   */
  private val cellsToClear: MutableSet<NotebookIntervalPointer> = mutableSetOf()

  fun submitTask(executionTask: JupyterExecutionTask) {
    // Throws IllegalArgumentException for a task from another project, before anything is queued.
    require(executionTask.project == project)
    taskQueues.submitTask(executionTask)
    onExecutionSubmitted(executionTask)
  }

  /**
   * Any exception, including a second failure after a recreated session, reports an internal
   * error, calls task.onError and clears that task's queue.
   */
  private fun executeTask(task: JupyterExecutionTask) {
    try {
      val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
      // Old outputs are cleared before a session is requested, so a slow session start still shows
      // an empty cell.
      clearOutputIfNecessary(task)

      try {
        val session = jupyterRuntimeService.getOrCreateSession(task.virtualFileForSession)
        executeViaSession(session, task)
      }
      catch (err: JupyterKernelTerminatedException) {
        // Only one retry: if the recreated session's kernel also terminates, the outer catch
        // handles it as an error.
        val recreatedSession = recreateSession(jupyterRuntimeService, task)
        executeViaSession(recreatedSession, task)
      }

      if (!task.options.ignoreOutput) {
        // Published only after execute has returned, and never for tasks that ignore output.
        project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(task)
      }
    }
    catch (e: Exception) {
      // Deferred to the EDT because it changes cell state and editors.
      ApplicationManager.getApplication().invokeLater { onInternalError(task.notebookVirtualFile, project) }
      task.onError(e)
      taskQueues.clearQueue(task)
    }
  }

  private fun recreateSession(jupyterRuntimeService: JupyterRuntimeService, task: JupyterExecutionTask): JupyterNotebookSession {
    // Blocks the calling queue thread until the old runtime is cleared, so the new session cannot
    // reuse it.
    runBlocking {
      jupyterRuntimeService.clearRuntime(task.virtualFileForSession).await()
    }
    val recreatedSession = jupyterRuntimeService.getOrCreateSession(task.virtualFileForSession)

    // Warns the user with the server location and the product name, since kernel state from
    // earlier runs is gone.
    Notification(
      "Jupyter",
      JupyterBundle.message("notification.title.server.restarted"),
      JupyterBundle.message("notification.content.server.restarted", recreatedSession.jupyterServer.connectionParameters.location.uri, ApplicationNamesInfo.getInstance().productName),
      NotificationType.WARNING
    ).notify(project)
    return recreatedSession
  }

  private fun executeViaSession(notebookSession: JupyterNotebookSession, task: JupyterExecutionTask) {
    // Tasks that ignore output get only their own callbacks, so they need no cell. Otherwise
    // extension callbacks come first, then the two output callbacks, then the task's own. The
    // output callbacks throw in their init if the task has no cell pointer, which lands in
    // executeTask's catch.
    val callbacks: List<JupyterExecutionCallback> = when {
      task.options.ignoreOutput -> task.callbacks
      else -> {
        val extensionCallbacks =
          JupyterCellExecutionCallbackFactory.EP_NAME.extensionList.mapNotNull { it.create(task) }

        extensionCallbacks + listOfNotNull(
          JupyterCellOutputUpdateCallback(task),
          JupyterCellOutputExecuteReplyCallback(task),
        ) + task.callbacks
      }
    }
    notebookSession.execute(
      task.source,
      { messageId -> messageTracker.codeMessageExecuted(notebookSession.sessionId, messageId, task) },
      callbacks,
      task.options.silent
    )
  }

  /**
   * Sends a non-code message (not cell source) and returns its message id. The id is recorded with
   * the tracker before sending, and an IOException is only logged, so the id is returned even when
   * sending failed.
   */
  fun sendMessageToKernel(session: JupyterNotebookSession, message: JupyterMessage, callback: JupyterExecutionCallback?): String {
    messageTracker.nonCodeMessageExecuted(session.sessionId, message.header.messageId)
    try {
      session.sendMessageOnPooledThread(message, callback)
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterNotebookSession::class.java).warn(e)
    }
    return message.header.messageId
  }

  fun interrupt(notebookVirtualFile: BackedNotebookVirtualFile) {
    // Does nothing when the file has no session or the session has no kernel client.
    JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.file)?.kernelClient?.interrupt()
  }

  /**
   * Handles IOPUB messages for one cell: outputs, display data, clear requests and busy/idle
   * status.
   */
  inner class JupyterCellOutputUpdateCallback(private val task: JupyterExecutionTask) : JupyterExecutionCallbackAdapter() {

    @Volatile
    private var expired = false

    init {
      require(task.options.cellPointer != null) { "Jupyter task without cell couldn't update output" }
    }

    override val channel: JupyterMessageChannel get() = JupyterMessageChannel.IOPUB

    override fun onUpdateOutput(message: JupyterMessage) =
      defer { updateCell(task, message, ::updateNotebook) }

    override fun onDisplayData(message: JupyterMessage) =
      defer { updateCell(task, message, ::updateNotebook) }

    override fun onClearOutput(message: JupyterMessage) {
      // clearOutputs takes no project, so the adapter lambda drops it.
      defer { updateCell(task, message) { t, cellPointer, m, _ -> clearOutputs(t, cellPointer, m) } }
    }

    override fun onStatus(message: JupyterStatusMessage) {
      // BUSY starts the cell's progress inlay; ERROR and IDLE finalize the callback; other states
      // are ignored.
      when (message.executionState) {
        JupyterStatusMessage.JupyterExecutionState.BUSY -> {
          val cellPointer = task.options.cellPointer ?: return
          task.project?.service<JupyterInlayProgressStatusManager>()?.executionStarted(cellPointer)
        }
        JupyterStatusMessage.JupyterExecutionState.ERROR -> finalizeCallback()
        JupyterStatusMessage.JupyterExecutionState.IDLE -> {
          finalizeCallback()
        }
        else -> {
        }
      }

    }

    override fun expire() {
      expired = true
    }

    // Runs later on the EDT; skipped once the callback has expired
    private inline fun defer(crossinline runnable: () -> Unit) =
      invokeLater { if (!expired) runnable() }
  }

  /**
   * Handles the SHELL execute_reply for one cell. The cell update and finalizeCallback run
   * together in a single EDT block.
   */
  inner class JupyterCellOutputExecuteReplyCallback(private val task: JupyterExecutionTask) : JupyterExecutionCallbackAdapter() {
    init {
      require(task.options.cellPointer != null) { "Jupyter task without cell couldn't update output" }
    }

    override val channel: JupyterMessageChannel get() = JupyterMessageChannel.SHELL

    override fun onExecuteReply(message: JupyterMessage): Unit = invokeLater {
      updateCell(task, message, this@JupyterCellExecutionManager::onExecuteReply)
      finalizeCallback()
    }
  }

  /**
   * Adds one output message to the cell model, then refreshes the progress inlay and every editor
   * showing the notebook.
   */
  private fun updateNotebook(task: JupyterExecutionTask,
                             cellPointer: NotebookIntervalPointer,
                             message: JupyterMessage,
                             project: Project) {
    // Removed before the pointer check, so a pending wait-clear is consumed even if the cell no
    // longer exists.
    val shouldClear = cellsToClear.remove(cellPointer)

    val cellIndex = cellPointer.get()?.ordinal ?: return

    val jupyterCell = getNotebook(task.notebookVirtualFile).cells[cellIndex]
    // Example: clear_output with wait set, then a stream message: outputs become null, and update
    // then builds the list from that message alone.
    if (shouldClear) {
      jupyterCell.outputs = null
    }
    jupyterCell.outputs = JupyterOutputsBase.update(jupyterCell.outputs, message)
    // The inlay is updated only while the file still has a session.
    JupyterRuntimeService.getInstance(project).getSession(task.virtualFileForSession.file)?.let {
      project.service<JupyterInlayProgressStatusManager>().outputAdded(cellPointer, it)
    }
    for (editor in getAllEditorsByJupyterVirtualFile(project, task.notebookVirtualFile)) {
      editor.notifyOutputChange(cellPointer)
    }
  }

  /**
   * A clear_output without wait empties the outputs at once; with wait it only marks the cell, and
   * updateNotebook does the clearing when the next output arrives.
   */
  private fun clearOutputs(task: JupyterExecutionTask,
                           cellPointer: NotebookIntervalPointer,
                           message: JupyterMessage) {
    val cellIndex = cellPointer.get()?.ordinal ?: return
    val clearOutputMessage = JupyterClearOutputMessage(message)

    if (!clearOutputMessage.wait) {
      val cell = getNotebook(task.notebookVirtualFile).cells[cellIndex]
      cell.outputs = null
    }
    else {
      cellsToClear.add(cellPointer)
    }
  }

  /**
   * Applies the execute_reply: execution count, executing flag, variable introspection, progress
   * inlays and the end-of-run check.
   */
  private fun onExecuteReply(task: JupyterExecutionTask,
                             cellPointer: NotebookIntervalPointer,
                             message: JupyterMessage,
                             project: Project) {
    val executionStatus = message.executionStatus
    val cellIndex = cellPointer.get()?.ordinal

    val jupyterCell = cellIndex?.let { getNotebook(task.notebookVirtualFile).cells[cellIndex] }
    // An aborted run leaves no execution count; any other status takes the count from the reply.
    jupyterCell?.executionCount = when (executionStatus) {
      JupyterExecutionStatus.ABORTED -> null
      else -> message.executionCount
    }

    jupyterCell?.isExecuting = false

    // Introspection info from aborted runs is not shown.
    if (executionStatus != JupyterExecutionStatus.ABORTED) {
      val info = message.introspectionInfo
      if (!info.isNullOrEmpty()) {
        JupyterVarsToolWindowManager.getInstance(project).showIntrospectionInfo(info)
      }
    }

    // Without a parent session the reply cannot be matched, so progress inlays and the end-of-run
    // check are skipped.
    val sessionId = message.parentHeader?.session ?: return

    // hasAsyncOutput returns false here, so the tracker is never told to wait for async output
    // from this path.
    if (jupyterCell != null && hasAsyncOutput(project, task, jupyterCell)) {
      messageTracker.asyncOutputArrived(sessionId, cellPointer)
    }

    for (editor in getAllEditorsByJupyterVirtualFile(project, task.notebookVirtualFile)) {
      editor.project?.service<JupyterInlayProgressStatusManager>()
        ?.executionStopped(cellPointer, editor, executionStatus)

      editor.notifyOutputChange(cellPointer)
    }

    message.parentHeader?.messageId?.let { executionMessageId ->
      val shouldStopProgress = messageTracker.handleExecutionFinished(sessionId, executionMessageId, project, task.notebookVirtualFile)
      if (shouldStopProgress) {
        cellExecutionFinished(task.notebookVirtualFile)
      }
    }
  }

  /**
   * Must be called on the EDT. Passing a null message id re-checks completion without finishing
   * any particular message.
   */
  fun notifyAsyncOutputLoaded(cellPointer: NotebookIntervalPointer?, notebookVirtualFile: BackedNotebookVirtualFile) {
    ApplicationManager.getApplication().assertIsDispatchThread()
    val sessionId = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.file)?.sessionId ?: return
    if (cellPointer != null) {
      messageTracker.asyncOutputLoaded(sessionId, cellPointer)
    }
    val shouldStopProgress = messageTracker.handleExecutionFinished(sessionId, null, project, notebookVirtualFile)
    if (shouldStopProgress) {
      cellExecutionFinished(notebookVirtualFile)
    }
  }

  fun shouldRequestNewAsyncComponent(cellPointer: NotebookIntervalPointer,
                                     notebookVirtualFile: BackedNotebookVirtualFile,
                                     isLastForCell: Boolean): Boolean {
    // Only the last output of a cell can ask for a new async component; a file without a session
    // also answers false.
    if (!isLastForCell) {
      return false
    }
    val sessionId = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.file)?.sessionId ?: return false
    return messageTracker.shouldRequestNewAsyncComponent(sessionId, cellPointer)
  }

  /**
   * Before a cell's code is sent: its old outputs go (and any clear still waiting for output).
   * Waits for the EDT, so outputs of the new run can't arrive first.
   */
  private fun clearOutputIfNecessary(task: JupyterExecutionTask) {
    if (task.options.ignoreOutput) return
    val cellPointer = task.options.cellPointer ?: return
    ApplicationManager.getApplication().invokeAndWait {
      cellsToClear.remove(cellPointer)
      val cellIndex = cellPointer.get()?.ordinal ?: return@invokeAndWait
      getNotebook(task.notebookVirtualFile).cells[cellIndex].outputs = JupyterOutputsBase()
    }
  }

  /** Runs [update] for the task's cell, unless the task has none or the project is gone. Called on the EDT. */
  private fun updateCell(task: JupyterExecutionTask,
                         message: JupyterMessage,
                         update: (JupyterExecutionTask, NotebookIntervalPointer, JupyterMessage, Project) -> Unit) {
    val cellPointer = task.options.cellPointer ?: return
    if (project.isDisposed) return
    update(task, cellPointer, message, project)
  }

  /**
   * Whether an output of the cell is shown by a component that finishes loading later and then calls
   * notifyAsyncOutputLoaded. This plug-in's outputs are all shown at once.
   */
  @Suppress("UNUSED_PARAMETER")
  private fun hasAsyncOutput(project: Project, task: JupyterExecutionTask, jupyterCell: JupyterCell): Boolean = false

  internal fun cellExecutionFinished(notebookFile: BackedNotebookVirtualFile) {
    // Runs under the debugger do not publish executionFinished.
    if (!isUnderDebugger(project, notebookFile))
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(notebookFile)
  }

  override fun dispose() {
    taskQueues.clearAll()
    messageTracker.clear()
    cellsToClear.clear()
  }

  companion object {

    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

    @JvmStatic
    fun getInstance(project: Project): JupyterCellExecutionManager = project.service()

    fun getJupyterBackedVirtualFile(cell: JupyterPsiCell): BackedNotebookVirtualFile? =
      runReadAction { cell.containingFile?.virtualFile?.let { BackedNotebookVirtualFile(it) } }

    fun getJupyterBackedVirtualFileOrThrow(cell: JupyterPsiCell): BackedNotebookVirtualFile =
      getJupyterBackedVirtualFile(cell) ?: throw RuntimeException(JupyterBundle.message("jupyter.cell.doesnt.belong.warning"))

    /**
     * Only a leading slash is dropped: "/work/a.ipynb" becomes "work/a.ipynb".
     */
    fun getSessionPath(notebookVirtualFile: BackedNotebookVirtualFile): String = notebookVirtualFile.file.path.removePrefix("/")

    private fun onExecutionSubmitted(task: JupyterExecutionTask) {
      // Skipped unless the task asks for it, and for tasks without a project or cell.
      if (!task.options.shouldNotifyWhenSubmitted) return
      val project = task.project ?: return
      val cellPointer = task.options.cellPointer ?: return
      project.service<JupyterInlayProgressStatusManager>().executionSubmitted(cellPointer)
      for (editor in getAllEditorsByJupyterVirtualFile(project, task.notebookVirtualFile)) {
        editor.notifyOutputChange(cellPointer)
      }
    }

    private fun onInternalError(notebookVirtualFile: BackedNotebookVirtualFile, project: Project) {
      if (project.isDisposed) return
      // Clears the executing flag on every cell, even when no editor is open.
      getNotebook(notebookVirtualFile).cells.forEach { it.isExecuting = false }
      val editors = getAllEditorsByJupyterVirtualFile(project, notebookVirtualFile)
      // With no open editor there are no progress inlays to reset, so it stops here.
      val anyEditor = editors.firstOrNull() ?: return
      project.service<JupyterInlayProgressStatusManager>().clearStatusForEachCell(anyEditor)

      // Code cell pointers are taken from the first editor and then refreshed in every editor of
      // the notebook.
      val codeAreasPointers = getAllIntervalPointers(anyEditor)
        .filter { it.get()?.type == NotebookCellLines.CellType.CODE }
      for (editor in editors) {
        for (codeAreasPointer in codeAreasPointers) {
          editor.notifyOutputChange(codeAreasPointer)
        }
      }
    }
  }
}
