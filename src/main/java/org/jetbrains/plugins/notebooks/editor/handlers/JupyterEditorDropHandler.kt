/*
 * Handles files dropped onto a notebook editor. Drops with no CSV files go to the standard file
 * drop handler. CSV files each become text inserted after the cell under the drop point, inside
 * one undoable write command. The new cells are then found by index and run. Each file's path is
 * written relative to a module root shared with the notebook where one exists, otherwise as an
 * absolute path.
 */
package org.jetbrains.plugins.notebooks.editor.handlers

import com.intellij.ide.dnd.DnDDropHandler
import com.intellij.ide.dnd.DnDEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.impl.text.FileDropHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.python.sdk.getBasePath
import com.jetbrains.python.statistics.getModules
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.actions.runCells
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellsWithPointers
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.getCells
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import kotlin.math.min

class JupyterEditorDropHandler(editor: Editor) : DnDDropHandler.WithResult {
  /**
   * Fallback for file-list drops that contain no CSV files.
   */
  private val fileDropHandler = FileDropHandler(editor)
  override fun tryDrop(event: DnDEvent?): Boolean {
    // Returns false if there is no event, no file-list flavor, no editor component, no project or
    // no list data, or if cell creation throws.
    return event != null &&
           event.transferDataFlavors?.firstOrNull(DataFlavor::isFlavorJavaFileListType)?.let { flavor ->
             (event.handlerComponent as? EditorComponentImpl)?.editor?.let { editor ->
               editor.project?.let { project ->
                 (event.getTransferData(flavor) as? List<*>)?.let { list ->
                   list.asSequence().filterIsInstance<File>().filter { it.isCsvFile() }.let {
                     // No CSV among the dropped files, so the whole drop is passed to the default
                     // handler and reported as handled.
                     if (it.count() == 0) {
                       fileDropHandler.handleDrop(event as Transferable, editor.project, null)
                       return true
                     }
                     try {
                       createAndRunCells(editor, event.point, project, it)
                       return true
                     }
                     catch (e: Exception) {
                       // The failure is logged and false becomes the result of the chain.
                       LOG.warn("Error during cells creation on drag and drop of $it", e)
                       false
                     }
                   }
                 }
               }
             }
           } ?: false
  }

  private fun createAndRunCells(editor: EditorImpl,
                                dropPoint: Point,
                                project: Project,
                                files: Sequence<File>) {
    val currentLine = min(editor.xyToLogicalPosition(dropPoint).line, editor.document.lineCount - 1)
    // New text goes at the end offset of the last line of the cell under the drop point.
    val insertLineOffset = getCells(NotebookCellLines.get(editor), IntRange(currentLine, currentLine))
                             .firstOrNull()
                             ?.lines
                             ?.last
                             ?.let { editor.document.getLineEndOffset(it) }
                           ?: throw IllegalStateException("Can't find cell insertion position")
    // Counts the cells up to and including the target cell, which is the index the first new cell
    // will take. Dropping two files into the third cell gives 3, so the inserted cells are at
    // indices 3 and 4.
    val cellsBefore = getCells(editor, IntRange(0, currentLine)).count()

    WriteCommandAction.writeCommandAction(project).withName(JupyterBundle.message("jupyter.drop.csv.command")).run<Exception> {
      editor.document.insertString(insertLineOffset, files.joinToString("") { cellTextFor(createCsvPath(it, editor)) })
      // Commits the document so the PSI matches the inserted text before the cells are looked up
      // again.
      PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      getCellsWithPointers(project, BackedNotebookVirtualFile(editor.virtualFile), editor)
      ?.let { it.subList(cellsBefore, cellsBefore + files.count()) }
      ?.let { runCells(project, it, editor, BackedNotebookVirtualFile(editor.virtualFile)) }
    }
  }

  @Suppress("FunctionName")
  companion object {
    /**
     * The getter fetches the logger on each access.
     */
    private val LOG get() = Logger.getInstance(JupyterEditorDropHandler::class.java)
  }

  // Path relative to the module root containing both the file and the notebook, otherwise the escaped absolute path.
  internal fun createCsvPath(file: File, editor: Editor): String {
    editor.project?.let { project ->
      getModules(project)?.mapNotNull { it.getBasePath() }
        ?.firstOrNull { file.startsWith(it) && editor.virtualFile.canonicalPath?.startsWith(it) == true }
        ?.let {
          // Drops the base path and its separator. With base /proj and file /proj/data/a.csv, this
          // gives data/a.csv.
          return FileUtil.toSystemIndependentName(file.absolutePath.substring(it.length + 1))
        }
    }
    // Backslashes are doubled, so C:\d\a.csv becomes C:\\d\\a.csv.
    return StringUtil.escapeBackSlashes(file.absolutePath)
  }
}
