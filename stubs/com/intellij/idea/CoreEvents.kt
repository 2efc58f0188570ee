// Stand-in for the host IDE's API: the launcher's generic events (invoking an action by id).
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiManager

internal fun coreEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  "action" to { context, id -> invokeAction(context, id) },
)

// As the IDE does on a shortcut: on the EDT, update the action's presentation, then perform it when enabled.
private fun invokeAction(context: LauncherContext, id: String) {
  val action = ActionManager.getInstance().getAction(id) ?: return context.out("action $id: not found")
  ApplicationManager.getApplication().invokeAndWait {
    val data = mapOf(
      CommonDataKeys.PROJECT.name to context.project,
      CommonDataKeys.EDITOR.name to context.editor,
      CommonDataKeys.CARET.name to context.editor.caretModel.currentCaret,
      CommonDataKeys.VIRTUAL_FILE.name to context.notebookFile,
      CommonDataKeys.PSI_FILE.name to PsiManager.getInstance(context.project).findFile(context.notebookFile),
    )
    val event = AnActionEvent(DataContext { data[it] }, action.templatePresentation.clone())
    action.update(event)
    if (event.presentation.isEnabled) {
      action.actionPerformed(event)
      context.out("action $id: performed")
    }
    else {
      context.out("action $id: disabled")
    }
  }
}
