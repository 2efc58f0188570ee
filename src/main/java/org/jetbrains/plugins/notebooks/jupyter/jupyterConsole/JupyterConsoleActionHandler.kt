package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.openapi.command.WriteCommandAction

/**
 * The console's execute action (Enter in the input editor): the typed code moves into the history and runs.
 */
class JupyterConsoleActionHandler(private val console: JupyterConsoleView) {
  fun runExecuteAction() {
    val document = console.consoleEditor.document
    val code = document.text
    WriteCommandAction.runWriteCommandAction(console.project) { document.setText("") }
    console.executeCode(code)
  }
}
