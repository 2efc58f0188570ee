// Stand-in for the host IDE's API: the launcher's variables, completion and table events.
package com.intellij.idea

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JTable
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterPathFolderNameRetrievalService
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeEnvService
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.JupyterTableOutputComponent
import org.jetbrains.plugins.notebooks.jupyter.variables.findAnyCell
import org.jetbrains.plugins.notebooks.tables.DSTableBundle
import org.jetbrains.plugins.notebooks.tables.editor.DSTableVirtualFile
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.ui.ComponentInlayRenderer

internal fun varsTablesEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  // The variables view: each variable's name, type and value; a DataFrame's columns.
  "vars" to { context, _ -> showVars(context) },
  // `complete <cell index> <text>`: the cell's source becomes the text, caret at its end, then basic completion.
  "complete" to { context, arg -> complete(context, arg.substringBefore(' ').toInt(), arg.substringAfter(' ', "")) },
  // `folders <path>`: the folder service's entries (file or folder) on the kernel's machine.
  "folders" to { context, path -> folders(context, path) },
  // `table <cell index>`: the table under the cell: its dimensions and first rows.
  "table" to { context, arg -> printTable(context, "table", tableOf(context, arg.trim().toInt()), null) },
  // `table-sort <cell index> <column>`: a click on the column's header.
  "table-sort" to { context, arg -> sortTable(context, arg.substringBefore(' ').toInt(), arg.substringAfter(' ')) },
  // `open-table <cell index>`: the table's "open in editor tab" button.
  "open-table" to { context, arg -> openTable(context, arg.trim().toInt()) },
  // The stop action: the notebook's kernel session ends.
  "stop-kernel" to { context, _ -> stopKernel(context) },
)

private fun showVars(context: LauncherContext) {
  val service = context.project.service<JupyterRuntimeEnvService>()
  // The view fills once the kernel's namespace has been read after a run.
  val values = JupyterRuntimeService.getInstance(context.project).getSession(context.notebookFile)
                 ?.let { waitFor(60) { service.getXValueChildrenList(context.notebookFile) } } ?: return context.out("vars: none")
  context.out("vars: ${values.size()}")
  for (i in 0 until values.size()) {
    val value = values.getValue(i) as? PyDebugValue ?: continue
    val columns = (value as? DataFrameDebugValue)?.columns?.let { " columns=$it" }.orEmpty()
    context.out("  ${values.getName(i)} {${value.type}} = ${value.value.replace("\n", "\\n").take(100)}$columns")
  }
}

private fun complete(context: LauncherContext, index: Int, text: String) {
  val editor = context.editor
  onEdt {
    val document = editor.document
    val interval = NotebookCellLines.get(editor).intervals[index]
    val hasSourceLines = interval.lines.last > interval.lines.first || !interval.markers.hasTopLine
    val start = when {
      !interval.markers.hasTopLine -> document.getLineStartOffset(interval.lines.first)
      hasSourceLines -> document.getLineStartOffset(interval.lines.first + 1)
      else -> document.getLineEndOffset(interval.lines.first)
    }
    val source = if (hasSourceLines) text else "\n$text"
    WriteCommandAction.runWriteCommandAction(context.project) {
      document.replaceString(start, document.getLineEndOffset(interval.lines.last), source)
    }
    editor.caretModel.moveToOffset(start + source.length)
  }
  // Off the EDT: the contributor waits for the variables view's nodes, which load on the EDT.
  val items = CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(context.project, editor)
  context.out("complete: " + items.joinToString(", ") { it.lookupString })
}

private fun folders(context: LauncherContext, path: String) {
  val cell = findAnyCell(context.notebookFile, context.project)
  // A path the kernel can't list fails in the service; completion would show nothing for it.
  val entries = try {
    context.project.service<JupyterPathFolderNameRetrievalService>().getFoldersFiles(cell, context.notebookFile, path)
  }
  catch (e: RuntimeException) {
    return context.out("folders: 0 (${e.message?.lineSequence()?.first()})")
  }
  context.out("folders: ${entries.size}")
  entries.toSortedMap().forEach { (name, isFile) -> context.out("  $name (${if (isFile) "file" else "folder"})") }
}

/** The table output under cell [index], once its first rows are shown. */
private fun tableOf(context: LauncherContext, index: Int): JupyterTableOutputComponent =
  requireNotNull(waitFor(60) {
    onEdt {
      val editor = context.editor
      val interval = NotebookCellLines.get(editor).intervals[index]
      val lineEnd = editor.document.getLineEndOffset(interval.lines.last)
      editor.inlayModel.getBlockElementsInRange(lineEnd, lineEnd)
        .firstNotNullOfOrNull { (it.renderer as? ComponentInlayRenderer)?.component as? JupyterTableOutputComponent }
        ?.takeIf { it.getDimensionText() != null && (jTable(it)?.rowCount ?: 0) > 0 }
    }
  }) { "no table under cell $index" }

private fun sortTable(context: LauncherContext, index: Int, column: String) {
  val component = tableOf(context, index)
  val before = onEdt {
    val table = jTable(component)!!
    val columnIndex = (0 until table.columnCount).first { table.getColumnName(it) == column }
    rows(table).also { table.rowSorter.toggleSortOrder(columnIndex) }
  }
  waitFor(60) { onEdt { rows(jTable(component)!!) }.takeIf { it != before } }
  printTable(context, "table-sort", component, null)
}

private fun openTable(context: LauncherContext, index: Int) {
  val component = tableOf(context, index)
  val buttonText = DSTableBundle.getMessage("ds.table.open.in.editor")
  onEdt { all(component).filterIsInstance<JButton>().first { it.text == buttonText }.doClick() }
  val fileEditorManager = FileEditorManager.getInstance(context.project)
  val file = onEdt { fileEditorManager.openFiles.filterIsInstance<DSTableVirtualFile>().last() }
  val tab = requireNotNull(waitFor(60) {
    onEdt { fileEditorManager.getSelectedEditor(file)?.component?.takeIf { (jTable(it)?.rowCount ?: 0) > 0 } }
  }) { "the tab shows no rows" }
  printTable(context, "open-table", tab, file.name)
}

private fun stopKernel(context: LauncherContext) {
  runBlocking { JupyterRuntimeService.getInstance(context.project).clearRuntime(context.notebookFile).await() }
  // Tabs close on the EDT after the session is gone.
  repeat(3) { onEdt {} }
  val tables = onEdt { FileEditorManager.getInstance(context.project).openFiles.filterIsInstance<DSTableVirtualFile>().map { it.name } }
  context.out("stop-kernel: done; open table tabs: $tables")
}

private fun printTable(context: LauncherContext, event: String, component: Component, tabName: String?) {
  val (dimensions, lines) = onEdt {
    val table = jTable(component)!!
    val dimensions = (component as? JupyterTableOutputComponent)?.getDimensionText()
    val header = (0 until table.columnCount).joinToString(" | ") { table.getColumnName(it) }
    dimensions to listOf(header) + rows(table).take(5).map { it.joinToString(" | ") } + "(${table.rowCount} rows shown)"
  }
  context.out("$event: " + listOfNotNull(tabName, dimensions).joinToString(", "))
  lines.forEach { context.out("  $it") }
}

private fun rows(table: JTable): List<List<Any?>> =
  (0 until table.rowCount).map { row -> (0 until table.columnCount).map { table.getValueAt(row, it) } }

private fun jTable(component: Component): JTable? = all(component).filterIsInstance<JTable>().firstOrNull()

private fun all(c: Component): Sequence<Component> =
  sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())

private fun <T : Any> waitFor(seconds: Long, value: () -> T?): T? {
  val deadline = System.currentTimeMillis() + seconds * 1000
  while (true) {
    value()?.let { return it }
    if (System.currentTimeMillis() > deadline) return null
    Thread.sleep(100)
  }
}

private fun <T> onEdt(body: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(body) }
  return result!!.getOrThrow()
}
