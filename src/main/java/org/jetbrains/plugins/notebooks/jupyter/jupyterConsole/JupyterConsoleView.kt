/*
 * Turns a Python-language console into a Jupyter front end: its history viewer is a notebook
 * editor, and each snippet the user submits is added as a new code cell and run. The superclass
 * constructor calls doCreateHistoryEditor first, then the init block sets up history, console
 * data, the action handler and the panel, whose main panel comes from createCenterComponent.
 * showPanel puts a banner cell into the history and runs it before building the tab content.
 * executeCode goes through addNewCell and then executeLastCell, which runs only the newest cell
 * and passes realNotebookVirtualFile to runCells.
 */
package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.ConsolePromptDecorator
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.FoldingPopupManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.content.Content
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.console.PyConsoleRootType
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PythonConsoleView
import com.jetbrains.python.console.completion.PythonConsoleAutopopupBlockingHandler
import com.jetbrains.python.parsing.console.PythonConsoleData
import java.util.Locale
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookCellLinesEditHelper
import org.jetbrains.plugins.notebooks.core.impl.actions.insertCells
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.JupyterConsoleCustomizer
import org.jetbrains.plugins.notebooks.jupyter.JupyterLanguage
import org.jetbrains.plugins.notebooks.jupyter.JupyterSyntaxHighlighter
import org.jetbrains.plugins.notebooks.jupyter.JupyterTemplateEditorHighlighter
import org.jetbrains.plugins.notebooks.jupyter.actions.CellRunMode
import org.jetbrains.plugins.notebooks.jupyter.actions.runCells
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellsWithPointers
import org.jetbrains.plugins.notebooks.ui.editor.DefaultNotebookEditorAppearance
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

private val LOG = logger<JupyterConsoleView>()

/**
 * The constructor is private, so instances come only from create; realNotebookVirtualFile is never
 * edited here and is only handed to runCells with each run.
 */
class JupyterConsoleView private constructor(
  project: Project,
  title: String,
  val realNotebookVirtualFile: VirtualFile
) : LanguageConsoleImpl(project, JupyterBundle.message("tab.title.JupyterConsole", title), PythonLanguage.getInstance()) {

  // Assigned in doCreateHistoryEditor; its inner editor is returned there as the history viewer.
  private var jupyterEditor: TextEditor? = null
  // Keeps past inputs under the Python console root type, with an empty string as the id.
  val historyController: ConsoleHistoryController
  val myJupyterConsoleActionHandler: JupyterConsoleActionHandler
  private val jupyterConsolePanel: JupyterConsolePanel
  // Null when the history viewer's file is not a backed notebook; createInitialCellAndExecute then
  // does nothing, and executeLastCell needs it to be non-null.
  val tempNotebookVirtualFile: BackedNotebookVirtualFile?
  private var myScheme: EditorColorsScheme

  companion object {
    /**
     * Both prompts are 13 characters wide (5 spaces plus "In [ ]: ", and 8 spaces plus "...: "),
     * so first and continuation lines line up.
     */
    private const val MAIN_PROMPT = "     In [ ]: "
    private const val INDENT_PROMPT = "        ...: "
    /**
     * The code of the first cell, which prints the IPython banner.
     */
    private const val STARTING_STRING = "print(get_ipython().banner)"

    // The history editor is made over JupyterConsoleService's last notebook file.
    internal fun create(project: Project, title: String, realNotebookVirtualFile: VirtualFile): JupyterConsoleView =
      JupyterConsoleView(project, title, realNotebookVirtualFile)
  }

  init {
    // The history controller must be installed before the editors are set up further below.
    historyController = ConsoleHistoryController(PyConsoleRootType.getInstance(), "", this)
    historyController.install()
    // The scheme has to be read here, before createCenterComponent runs further down, because that
    // method builds the highlighter, console scheme and prompt colour from myScheme.
    myScheme = historyViewer.colorsScheme
    tempNotebookVirtualFile = historyViewer.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

    // Only the key's presence matters, so any object serves as the value.
    consoleEditor.putUserData(PythonConsoleAutopopupBlockingHandler.REPL_KEY, Any())
    historyViewer.putUserData(ConsoleViewUtil.EDITOR_IS_CONSOLE_HISTORY_VIEW, true)
    virtualFile.putUserData(PythonConsoleView.CONSOLE_KEY, true)


    // IPython is turned on in the console data attached to the console file, which Python console
    // parsing reads.
    val consoleData = PythonConsoleData()
    consoleData.isIPythonEnabled = true
    virtualFile.putUserData(PyConsoleUtil.PYTHON_CONSOLE_DATA, consoleData)

    //disable folding popup for console history
    FoldingPopupManager.disableForEditor(historyViewer)

    // Created before the panel, since the panel gets this view and may reach the handler through
    // it.
    myJupyterConsoleActionHandler = JupyterConsoleActionHandler(this)


    jupyterConsolePanel = JupyterConsolePanel(this)
    jupyterConsolePanel.setMainPanel(createCenterComponent())

    // The panel is disposed together with the view.
    Disposer.register(this, jupyterConsolePanel)
    jupyterEditor?.let { Disposer.register(this, it) }
  }


  // Runs during the superclass constructor, before this class's init block. The editor comes from
  // the service's last opened notebook file; undo is turned off so cells added to the history
  // cannot be undone.
  override fun doCreateHistoryEditor(): EditorEx {
    val jupyterConsoleService = service<JupyterConsoleService>()
    jupyterConsoleService.lastNotebookVirtualFile?.let {
      this.jupyterEditor = service<JupyterConsoleService>().createJupyterEditor(project, it)
    }

    if (this.jupyterEditor == null) {
      LOG.error("Jupyter Editor not found")
    }

    val doc = jupyterEditor?.editor?.document
    if (doc != null) {
      UndoUtil.disableUndoFor(doc)
    }

    return jupyterEditor?.editor as EditorEx
  }

  // Seeds and runs the banner cell, then builds the tab content, so it is meant to be called once
  // per view.
  fun showPanel(): Content {
    createInitialCellAndExecute()
    return jupyterConsolePanel.createContent()
  }

  fun getContent(): Content {
    return jupyterConsolePanel.getContent()
  }

  // The text is cleared and then set to a single "#%%" cell without undo records, and committed so
  // the cell lookup in executeLastCell sees the new PSI.
  private fun createInitialCellAndExecute() {
    if (tempNotebookVirtualFile == null) return
    ApplicationManager.getApplication().runWriteAction {
      CommandProcessor.getInstance().runUndoTransparentAction {
        historyViewer.document.setText("")
        historyViewer.document.setText("#%%\n${STARTING_STRING}")
      }
    }
    PsiDocumentManager.getInstance(project).commitDocument(historyViewer.document)
    executeLastCell()
  }


  // The superclass builds the layout; the history viewer is then set to render notebook output,
  // and daemon highlighting is turned off for its file. The console editor gets a wrapped scheme
  // and a gutter prompt instead of the default annotations.
  override fun createCenterComponent(): JComponent {
    val component = super.createCenterComponent()

    historyViewer.isRendererMode = true
    historyViewer.settings.isLineMarkerAreaShown = true
    historyViewer.settings.isLineNumbersShown = true

    //History Editor
    historyViewer.highlighter = JupyterTemplateEditorHighlighter(JupyterSyntaxHighlighter(), project, tempNotebookVirtualFile, myScheme)
    JupyterConsoleCustomizer.getInstance().addConsoleOutputInlayManager(historyViewer)

    //disable daemon highlighting for the history document
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(historyViewer.document)
    if (psiFile != null) {
      DaemonCodeAnalyzer.getInstance(project).setHighlightingEnabled(psiFile, false)
    }

    //Console Editor
    consoleEditor.colorsScheme = JupyterConsoleColorScheme(myScheme)
    consoleEditor.gutter.closeAllAnnotations() //close default Gutter markers

    val consolePromptDecorator = ConsolePromptDecorator(consoleEditor)
    consolePromptDecorator.setMainPrompt(MAIN_PROMPT)
    consolePromptDecorator.setIndentPrompt(INDENT_PROMPT)
    // The prompt takes the notebook's execution-count colour, so it matches the history gutter.
    consoleEditor.colorsScheme.setColor(ColorKey.find("CONSOLE_PROMPT_COLOR"),
                                        DefaultNotebookEditorAppearance.getGutterInputExecutionCountForegroundColor(myScheme))
    consoleEditor.gutter.registerTextAnnotation(consolePromptDecorator)

    return component
  }

  // Null, empty or whitespace-only code is ignored; otherwise one cell is added and run.
  fun executeCode(code: String?) {
    if (code.isNullOrBlank()) return
    addNewCell(code)
    executeLastCell()
  }

  // Each failed lookup (editor, backed file, view provider) logs an error and returns without
  // editing; a null cell from makeCell returns silently.
  fun addNewCell(code: String, editor: Editor? = historyViewer) {
    if (editor == null) {
      LOG.error("Jupyter Editor not found")
      return
    }

    val jupyterFile = (editor as? EditorEx)?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    if (jupyterFile == null) {
      LOG.error("Virtual File for Jupyter Console Editor not found")
      return
    }

    val viewProvider = PsiManager.getInstance(project).findViewProvider(jupyterFile.virtualFile)
    if (viewProvider == null) {
      LOG.error("View Provider for Jupyter Console Editor file not found")
      return
    }

    val cellType = NotebookCellLines.CellType.CODE

    // For CODE the name becomes "code" and then "Code" for the command title.
    val commandName = JupyterBundle.message(
      "add.cell.command.name",
      cellType.name.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() })
    val helper = NotebookCellLinesEditHelper[editor]
    val cellText = helper?.makeCell(code, cellType) ?: return
    // The cell is inserted at index cells.size, so it is always appended: with 3 cells it goes in
    // at index 3.
    WriteCommandAction.writeCommandAction(project, viewProvider.getPsi(JupyterLanguage)).withName(commandName).run {
      editor.document.insertCells(
        NotebookCellLines[editor],
        cellText,
        jupyterFile.notebook.cells.size,
      )
      editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
    }
    // The commit lets executeLastCell see the new cell right away.
    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  }

  // takeLast(1) picks only the newest cell; an empty cell list gives nothing to run.
  private fun executeLastCell() {
    val existingCells = getCellsWithPointers(project, tempNotebookVirtualFile!!, historyViewer)
    if (existingCells == null) {
      LOG.error("cells for Jupyter Console Editor not found")
      return
    }
    runCells(project, existingCells.takeLast(1), historyViewer, tempNotebookVirtualFile, CellRunMode.RUN, realNotebookVirtualFile)
  }

  // Action updates for this view run on a background thread.
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
