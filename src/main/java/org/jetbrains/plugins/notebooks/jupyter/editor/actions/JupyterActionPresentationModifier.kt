/*
 * Extension point through which plugins adjust how a Jupyter action is presented; the companion's
 * modifyPresentation calls each registered extension in turn with the same action and event, so a
 * later extension may override an earlier one's changes.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterActionPresentationModifier {
  fun modifyPresentation(action: AnAction, event: AnActionEvent)

  companion object {
    private const val ID = "org.jetbrains.plugins.notebooks.jupyter.jupyterActionPresentationModifier"
    private val EP_NAME = ExtensionPointName.create<JupyterActionPresentationModifier>(ID)

    fun modifyPresentation(action: AnAction, event: AnActionEvent) {
      for (modifier in EP_NAME.extensions) {
        modifier.modifyPresentation(action, event)
      }
    }
  }
}
