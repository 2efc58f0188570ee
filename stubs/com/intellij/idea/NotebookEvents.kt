// Stand-in for the host IDE's API: the launcher's notebook events (cells, caret, typing, saving, dropping files, icons).
package com.intellij.idea

import com.intellij.ide.dnd.DnDSupport
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDocumentManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

internal fun notebookEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  "cells" to { context, _ -> showCells(context) },
  // `caret <cell index>`: the caret goes to the start of that cell's source.
  "caret" to { context, arg ->
    onEdt { context.editor.caretModel.moveToOffset(sourceRange(context, arg.toInt()).first) }
    context.out("caret: cell $arg")
  },
  // `edit <cell index> <text>`: the cell's source replaced as typing would (`\n` for new lines), then committed.
  "edit" to { context, arg ->
    val index = arg.substringBefore(' ').toInt()
    val text = arg.substringAfter(' ', "").replace("\\n", "\n")
    onEdt {
      val document = context.editor.document
      val range = sourceRange(context, index)
      // A cell that is only its marker line gets its source on a new line.
      val lineBreak = if (range.first > 0 && document.charsSequence[range.first - 1] != '\n') "\n" else ""
      WriteCommandAction.writeCommandAction(context.project).run<Exception> {
        document.replaceString(range.first, range.second, lineBreak + text)
      }
      PsiDocumentManager.getInstance(context.project).commitDocument(context.editor.document)
    }
    context.out("edit: cell $index")
  },
  "save" to { context, _ ->
    onEdt { FileDocumentManager.getInstance().saveDocument(context.editor.document) }
    context.out("saved ${context.notebookFile.path}")
  },
  // `drop <line> <file>...`: a file-list drop at the point of that document line, handed to the editor's component.
  "drop" to { context, arg ->
    val line = arg.substringBefore(' ').toInt()
    val files = arg.substringAfter(' ', "").split(' ').filter { it.isNotEmpty() }.map { File(it) }
    val fileEditorManager = FileEditorManager.getInstance(context.project)
    val notebook = BackedNotebookVirtualFile(context.notebookFile).notebook
    val (cellsBefore, openBefore) = onEdt { notebook.cells.size to fileEditorManager.openFiles.toSet() }
    val handled = onEdt {
      val editor = context.editor
      DnDSupport.drop(editor.contentComponent, editor.logicalPositionToXY(LogicalPosition(line, 0)), object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = files
      })
    }
    onEdt { fileEditorManager.openFiles.filter { it !in openBefore }.forEach { context.out("opened ${it.path}") } }
    context.out("drop: ${if (handled) "handled" else "not handled"}, cells $cellsBefore -> ${onEdt { notebook.cells.size }}")
  },
  // `icons`: every icon of the icon classes, with its size.
  "icons" to { context, _ ->
    val classes = listOf(icons.PythonJupyterIcons::class.java, icons.PythonUltimateIcons::class.java, icons.PythonGherkinIcons::class.java,
                         icons.ConcurrencyVisualiserIcons::class.java)
    for (type in classes.flatMap { listOf(it) + it.declaredClasses }) {
      for (field in type.fields.filter { Icon::class.java.isAssignableFrom(it.type) }) {
        val icon = field.get(null) as Icon
        context.out("${type.simpleName}.${field.name}: $icon ${icon.iconWidth}x${icon.iconHeight}")
      }
    }
  },
)

// As the IDE shows it after committing: each cell's type, count, first source line and outputs, then its run side.
private fun showCells(context: LauncherContext) {
  onEdt { PsiDocumentManager.getInstance(context.project).commitDocument(context.editor.document) }
  val cells = BackedNotebookVirtualFile(context.notebookFile).notebook.cells
  cells.forEachIndexed { index, cell ->
    val outputs = cell.outputs?.outputs.orEmpty()
    context.out("cell $index: ${cell.cellType.name.lowercase()} count=${cell.executionCount ?: "-"} " +
                "\"${cell.source.lines().first()}\" outputs=${outputs.size}" +
                outputs.joinToString(",", " [", "]") { it.outputType.name.lowercase() }.takeIf { outputs.isNotEmpty() }.orEmpty())
    if (index < NotebookCellLines.get(context.editor).intervals.size) context.out(cellRunInfo(context, index))
  }
}

// The cell's source offsets: the lines after its marker line (an empty range after the marker when it has none).
private fun sourceRange(context: LauncherContext, index: Int): Pair<Int, Int> {
  val document = context.editor.document
  val interval = NotebookCellLines.get(context.editor).intervals[index]
  val end = document.getLineEndOffset(interval.lines.last)
  return when {
    !interval.markers.hasTopLine -> document.getLineStartOffset(interval.lines.first) to end
    interval.lines.last > interval.lines.first -> document.getLineStartOffset(interval.lines.first + 1) to end
    else -> end to end
  }
}

private fun <T> onEdt(body: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(body) }
  return result!!.getOrThrow()
}
