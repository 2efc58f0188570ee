/*
 * Test fixture for notebook tests. It opens a temporary folder as a project, writes notebooks as
 * nbformat 4 JSON and opens them in real editors. It invokes actions with a data context like the
 * IDE's and waits for runs to settle. open builds the JSON, writes a temporary .ipynb file and
 * returns the editor that FileEditorManager then has selected. action and status map a cell index
 * to that cell's line interval through NotebookCellLines. cells reads the notebook model through
 * BackedNotebookVirtualFile. waitForCells polls the model and the status manager, then the
 * kernel's execution state. Everything that touches editors or the model runs on the EDT through
 * onEdt, which rethrows failures on the calling thread.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.JupyterInlayProgressStatusManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage.JupyterExecutionState
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.ProgressStatus

/** A project folder with notebooks opened in editors, as the IDE would open them; runs actions as the IDE does. */
class NotebookRunFixture : AutoCloseable {
  /**
   * Construction opens the project, so each fixture must be closed, typically with use, to close
   * it again.
   */
  val dir: Path = Files.createTempDirectory("notebook-run")
  val project: Project = ProjectManager.getInstance().openProject(dir)

  /** Opens a new notebook with the given cells ("md:" starts a markdown cell). */
  fun open(vararg cells: String): Editor {
    // Each cell gets cell_type, empty metadata and its source as one string. Code cells also get a
    // null execution_count and an empty outputs array; markdown cells get neither. For example,
    // open("x = 1", "md:# T") yields a code cell "x = 1" and a markdown cell "# T".
    val json = jackson.createObjectNode()
    val cellsJson = json.putArray("cells")
    for (source in cells) {
      val markdown = source.startsWith("md:")
      cellsJson.addObject().apply {
        put("cell_type", if (markdown) "markdown" else "code")
        putObject("metadata")
        put("source", source.removePrefix("md:"))
        if (!markdown) {
          putNull("execution_count")
          putArray("outputs")
        }
      }
    }
    // The kernelspec names the python3 kernel, and the language is given as python.
    json.putObject("metadata").putObject("kernelspec").put("name", "python3").put("display_name", "Python 3").put("language", "python")
    json.put("nbformat", 4).put("nbformat_minor", 4)
    // createTempFile picks a unique name inside the project folder, so several notebooks opened
    // from one fixture do not collide.
    val path = Files.createTempFile(dir, "test", ".ipynb")
    Files.writeString(path, jackson.writeValueAsString(json))
    // openFile with focus true makes the new editor the selected one, which is what
    // selectedTextEditor then returns.
    return onEdt {
      val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
      FileEditorManager.getInstance(project).openFile(file, true)
      FileEditorManager.getInstance(project).selectedTextEditor!!
    }
  }

  /**
   * Wraps the editor's file in a new BackedNotebookVirtualFile on each call and reads the
   * notebook's current cells.
   */
  fun cells(editor: Editor): List<JupyterCell> = getNotebook(BackedNotebookVirtualFile(editor.virtualFile!!)).cells

  /** Puts the caret in cell [index] and invokes the action [id]. */
  fun action(editor: Editor, id: String, index: Int) = onEdt {
    val lines = NotebookCellLines.get(editor).intervals[index].lines
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(lines.last))
    // The context answers these five keys only; any other key yields null.
    val data = mapOf(
      CommonDataKeys.PROJECT.name to project,
      CommonDataKeys.EDITOR.name to editor,
      CommonDataKeys.CARET.name to editor.caretModel.currentCaret,
      CommonDataKeys.VIRTUAL_FILE.name to editor.virtualFile,
      CommonDataKeys.PSI_FILE.name to PsiManager.getInstance(project).findFile(editor.virtualFile!!),
    )
    val action = ActionManager.getInstance().getAction(id)!!
    val event = AnActionEvent(DataContext { data[it] }, action.templatePresentation.clone())
    // Calling update before actionPerformed mirrors the IDE, and the check fails the test with
    // "<id> is disabled" instead of silently doing nothing.
    action.update(event)
    check(event.presentation.isEnabled) { "$id is disabled" }
    action.actionPerformed(event)
  }

  /**
   * Creates a pointer for the cell's interval and asks the status manager for it; the result is
   * null when no status is recorded.
   */
  fun status(editor: Editor, index: Int): ProgressStatus? = onEdt {
    val interval = NotebookCellLines.get(editor).intervals[index]
    project.service<JupyterInlayProgressStatusManager>().getProgressStatus(editor, NotebookIntervalPointerFactory.get(editor).create(interval))?.progress
  }

  /** Until no cell of the editor is queued or running and the kernel is idle, then until what was posted to the EDT has run. */
  fun waitForCells(editor: Editor, seconds: Long = 120) {
    // One deadline covers both waiting phases: seconds * 1000 ms, 120 s by default.
    val deadline = System.currentTimeMillis() + seconds * 1000
    // Each poll runs on the EDT. The loop continues while any cell reports isExecuting or any
    // cell's status is RUNNING, sleeping 50 ms between polls.
    while (onEdt { cells(editor).any { it.isExecuting } || cells(editor).indices.any { status(editor, it) == ProgressStatus.RUNNING } }) {
      check(System.currentTimeMillis() < deadline) { "cells still running after $seconds s" }
      Thread.sleep(50)
    }
    // A run's output can come after its execute reply; it is in once the kernel (unless gone) reports idle.
    val client = JupyterRuntimeService.getInstance(project).getSession(editor.virtualFile!!)?.kernelClient
    // With no session there is no client and this wait is skipped; both IDLE and ERROR end it.
    while (client != null && client.executionState != JupyterExecutionState.IDLE && client.executionState != JupyterExecutionState.ERROR) {
      check(System.currentTimeMillis() < deadline) { "kernel still busy after $seconds s" }
      Thread.sleep(50)
    }
    // Three empty EDT round trips let work posted to the EDT by the last messages, and work posted
    // from that work, run before the test reads the model.
    repeat(3) { onEdt {} }
  }

  override fun close() {
    onEdt { ProjectManager.getInstance().closeProject(project) }
  }
}

/**
 * Blocks the caller until body has run on the EDT. An exception thrown in body is captured by
 * runCatching and rethrown here by getOrThrow.
 */
fun <T> onEdt(body: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(body) }
  return result!!.getOrThrow()
}

/** The text of a cell's outputs: stream text, the plain text of results, "ename: evalue" of errors. */
fun JupyterCell.outputTexts(): List<String> = outputs?.json?.map { output ->
  when (output["output_type"].asText()) {
    "stream" -> output["text"].joinToString("") { it.asText() }
    "error" -> output["ename"].asText() + ": " + output["evalue"].asText()
    else -> output["data"]["text/plain"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }
  }
}.orEmpty()
