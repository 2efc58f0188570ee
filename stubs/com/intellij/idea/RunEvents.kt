// Stand-in for the host IDE's API: the launcher's run events (waiting for queued cells) and what `cells` shows of a run.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Inlay
import java.awt.Component
import java.awt.Container
import javax.swing.JLabel
import javax.swing.JProgressBar
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.JupyterInlayProgressStatusManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage.JupyterExecutionState
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus
import org.jetbrains.plugins.notebooks.visualization.ui.ComponentInlayRenderer

internal fun runEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  // `wait [seconds]`: until no cell is queued or running (default limit 300 s).
  "wait" to { context, arg -> waitForCells(context, arg.toLongOrNull() ?: 300) },
)

private fun waitForCells(context: LauncherContext, seconds: Long) {
  val deadline = System.currentTimeMillis() + seconds * 1000
  var quietSince: Long? = null
  while (true) {
    val (running, executing) = onEdt { runState(context) }
    val now = System.currentTimeMillis()
    if (running == 0) quietSince = quietSince ?: now else quietSince = null
    // A cell dropped from the queue after another failed still waits for its "aborted" reply.
    if (quietSince != null && (executing == 0 || now - quietSince > 5000)) break
    if (now > deadline) return context.out("wait: timed out")
    Thread.sleep(100)
  }
  waitForIdleKernel(context, deadline)
  // Outputs and inlay updates already posted to the EDT land before the next event.
  repeat(3) { onEdt {} }
  context.out("wait: done")
}

/** A run's output can come after its execute reply: it is in once the notebook's kernel (unless gone) reports idle. */
internal fun waitForIdleKernel(context: LauncherContext, deadline: Long) {
  val client = JupyterRuntimeService.getInstance(context.project).getSession(context.notebookFile)?.kernelClient ?: return
  while (client.executionState != JupyterExecutionState.IDLE && client.executionState != JupyterExecutionState.ERROR &&
         System.currentTimeMillis() < deadline) Thread.sleep(100)
}

/** Cells whose status shows running, and cells the notebook marks as executing. */
private fun runState(context: LauncherContext): Pair<Int, Int> {
  val editor = context.editor
  val statuses = context.project.service<JupyterInlayProgressStatusManager>()
  val pointers = NotebookIntervalPointerFactory.get(editor)
  val running = NotebookCellLines.get(editor).intervals.count {
    statuses.getProgressStatus(editor, pointers.create(it))?.progress == ProgressStatus.RUNNING
  }
  val executing = getNotebook(BackedNotebookVirtualFile(context.notebookFile)).cells.count { it.isExecuting }
  return running to executing
}

/**
 * The run side of cell [index] for `cells`: its progress status, what its inlay shows, and its outputs' text.
 */
internal fun cellRunInfo(context: LauncherContext, index: Int): String = onEdt {
  val editor = context.editor
  val interval = NotebookCellLines.get(editor).intervals[index]
  val status = context.project.service<JupyterInlayProgressStatusManager>()
    .getProgressStatus(editor, NotebookIntervalPointerFactory.get(editor).create(interval))
  val lineEnd = editor.document.getLineEndOffset(interval.lines.last)
  val inlay = editor.inlayModel.getBlockElementsInRange(lineEnd, lineEnd).firstNotNullOfOrNull { inlayText(it) }
  val cell = getNotebook(BackedNotebookVirtualFile(context.notebookFile)).cells[index]
  val outputs = cell.outputs?.json?.map { output ->
    val text = when (output["output_type"]?.asText()) {
      "stream" -> output["name"].asText() + ": " + output["text"].joinToString("") { it.asText() }
      "error" -> output["ename"].asText() + ": " + output["evalue"].asText() + "\n" +
                 output["traceback"].joinToString("\n") { it.asText() }
      else -> output["output_type"].asText() + ": " + (output["data"]?.get("text/plain")?.let { data ->
        if (data.isArray) data.joinToString("") { it.asText() } else data.asText()
      } ?: output["data"]?.fieldNames()?.asSequence()?.joinToString())
    }
    text.replace(Regex("\u001B\\[[0-9;]*m"), "").trimEnd().prependIndent("    | ")
  }.orEmpty()
  (listOf("  status=${status?.progress ?: "-"}" + (inlay?.let { " inlay=\"$it\"" } ?: "")) + outputs).joinToString("\n")
}

// The progress inlay shows a moving bar while the cell runs, and the finished-time label when the registry flag is on.
private fun inlayText(inlay: Inlay<*>): String? {
  val component = (inlay.renderer as? ComponentInlayRenderer)?.component ?: return null
  fun all(c: Component): Sequence<Component> = sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())
  val parts = all(component).toList()
  return parts.filterIsInstance<JLabel>().firstOrNull()?.text
         ?: parts.filterIsInstance<JProgressBar>().firstOrNull { it.isVisible && it.isIndeterminate }?.let { "running" }
}

private fun <T> onEdt(body: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(body) }
  return result!!.getOrThrow()
}
