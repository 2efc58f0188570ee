/*
 * Checks that a JupyterActionPresentationModifier registered as an extension is applied when a
 * Jupyter action updates. TestPresentationModifier appends " (modified)" to the presentation text.
 * Updating Jupyter.InsertCellBelow with an empty data context must produce exactly one such suffix
 * on the given text.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Registered in the test descriptor, as a plug-in would register it. */
class TestPresentationModifier : JupyterActionPresentationModifier {
  /**
   * Appends to whatever text the presentation holds, so each call adds the suffix once more.
   */
  override fun modifyPresentation(action: AnAction, event: AnActionEvent) {
    event.presentation.text = "${event.presentation.text} (modified)"
  }
}

class JupyterActionPresentationModifierTest {
  @Test
  fun `a registered modifier changes a Jupyter action's text on update`() {
    val action = ActionManager.getInstance().getAction("Jupyter.InsertCellBelow")!!
    // The data context answers null for every key, so the action updates with no project or
    // editor.
    val event = AnActionEvent(DataContext { null }, Presentation().apply { text = "Insert Cell Below" })
    action.update(event)
    // A single suffix shows the modifier ran exactly once for this update.
    assertEquals("Insert Cell Below (modified)", event.presentation.text)
  }
}
