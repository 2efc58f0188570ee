/*
 * Round-trips an .ipynb file through the editor. A three-cell notebook is written: a code cell
 * with a count, an output and tags, then a markdown cell, then a raw cell. It is opened as text
 * with "#%%" marker lines, a cell is inserted and filled in, and the document is saved. The saved
 * JSON is then read with jackson. It must show the new code cell in place with empty outputs, and
 * the first cell's count, output and tags, along with the notebook's kernelspec, must be
 * unchanged. Editor work and closing the project happen on the EDT through onEdt.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.jackson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class JupyterNotebookTest {
  @Test
  fun `open, insert a cell below, edit, save`() {
    val dir = Files.createTempDirectory("notebook")
    val path = dir.resolve("a.ipynb")
    // The indented raw string is not trimmed; the JSON reader ignores the surrounding whitespace.
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": 3, "metadata": {"tags": ["x"]},
         "outputs": [{"name": "stdout", "output_type": "stream", "text": ["hi\n"]}], "source": ["print('hi')"]},
        {"cell_type": "markdown", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "raw", "metadata": {}, "source": ["raw text"]}],
       "metadata": {"kernelspec": {"display_name": "Python 3", "language": "python", "name": "python3"},
                    "language_info": {"name": "python"}},
       "nbformat": 4, "nbformat_minor": 4}
    """)
    val project = ProjectManager.getInstance().openProject(dir)
    onEdt {
      val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
      FileEditorManager.getInstance(project).openFile(file, true)
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val document = editor.document
      // Each cell becomes a marker line ("#%%" for code, "#%% md", "#%% raw") followed by its
      // source; outputs, counts and metadata do not appear in the text.
      assertEquals("#%%\nprint('hi')\n#%% md\n# Title\n#%% raw\nraw text", document.text)

      // "#%%\n" takes offsets 0 to 3, so offset 5 lies on the print('hi') line, inside the first
      // cell, and the new cell goes below it.
      editor.caretModel.moveToOffset(5)
      val action = ActionManager.getInstance().getAction("Jupyter.InsertCellBelow")!!
      val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor)
      // The data context answers only PROJECT and EDITOR; every other key yields null.
      action.actionPerformed(AnActionEvent(DataContext { data[it] }, action.templatePresentation.clone()))
      assertEquals("#%%\nprint('hi')\n#%%\n\n#%% md\n# Title\n#%% raw\nraw text", document.text)

      WriteCommandAction.writeCommandAction(project).run<Exception> { document.insertString(document.getLineStartOffset(3), "y = 2") }
      // The commit brings the PSI in line with the edited document before it is saved.
      PsiDocumentManager.getInstance(project).commitDocument(document)
      FileDocumentManager.getInstance().saveDocument(document)
    }
    // This is read after onEdt has returned, and invokeAndWait blocks until the save has run, so
    // the file holds the saved notebook.
    val saved = jackson.readTree(path.toFile())
    assertEquals(listOf("code", "code", "markdown", "raw"), saved["cells"].map { it["cell_type"].asText() })
    val first = saved["cells"][0]
    assertEquals(3, first["execution_count"].asInt())
    assertEquals("hi\n", first["outputs"][0]["text"][0].asText())
    assertEquals("x", first["metadata"]["tags"][0].asText())
    // Source may be stored as a list of line strings, so the pieces are joined before comparing.
    assertEquals("y = 2", saved["cells"][1]["source"].joinToString("") { it.asText() })
    assertEquals(0, saved["cells"][1]["outputs"].size())
    assertEquals("python3", saved["metadata"]["kernelspec"]["name"].asText())
    onEdt { ProjectManager.getInstance().closeProject(project) }
  }

  /**
   * Runs body on the EDT and blocks until it finishes. runCatching carries any exception,
   * assertion failures included, back to the calling thread, where getOrThrow rethrows it. result
   * is set by the time invokeAndWait returns.
   */
  private fun <T> onEdt(body: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(body) }
    return result!!.getOrThrow()
  }
}
