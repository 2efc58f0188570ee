// Stand-in for the host IDE's API: a language console (input editor, history viewer), its prompt and (unkept) history.
package com.intellij.execution.console

import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Installing a ConsoleHistoryController does nothing here, unlike the platform's, which restores
 * and saves entered commands.
 */
abstract class LanguageConsoleImpl(val project: Project, title: String, language: Language) : Disposable {
  val virtualFile: VirtualFile = LightVirtualFile(title, "")
  val consoleEditor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(virtualFile)!!, project) as EditorEx
  val historyViewer: EditorEx = doCreateHistoryEditor()

  protected abstract fun doCreateHistoryEditor(): EditorEx

  // History above, input below.
  open fun createCenterComponent(): JComponent = JPanel(BorderLayout()).apply {
    add(historyViewer.component, BorderLayout.CENTER)
    add(consoleEditor.component, BorderLayout.SOUTH)
  }

  open fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun dispose() = EditorFactory.getInstance().releaseEditor(consoleEditor)
}

abstract class ConsoleRootType protected constructor(consoleTypeId: String)

class ConsoleHistoryController(rootType: ConsoleRootType, persistenceId: String, console: LanguageConsoleImpl) {
  fun install() {}
}

class ConsolePromptDecorator(editor: EditorEx) : TextAnnotationGutterProvider {
  private var mainPrompt = "> "
  private var indentPrompt = ""

  fun setMainPrompt(prompt: String) {
    mainPrompt = prompt
  }

  fun setIndentPrompt(prompt: String) {
    indentPrompt = prompt
  }

  override fun getLineText(line: Int, editor: Editor) = if (line == 0) mainPrompt else indentPrompt
}
