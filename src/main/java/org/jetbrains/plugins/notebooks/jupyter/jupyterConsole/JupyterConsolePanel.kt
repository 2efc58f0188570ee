/*
 * Holds the console's component as the panel of a tool window tab. setMainPanel swaps in a single
 * centred component. getContent needs createContent to have run first, and dispose only empties
 * the panel.
 */
package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The console's tool window tab: the console's component in a panel.
 */
class JupyterConsolePanel(private val console: JupyterConsoleView) : JPanel(BorderLayout()), Disposable {
  private var content: Content? = null

  fun setMainPanel(component: JComponent) {
    removeAll()
    add(component, BorderLayout.CENTER)
  }

  fun createContent(): Content =
    ContentFactory.getInstance().createContent(this, console.virtualFile.name, false).also { content = it }

  fun getContent(): Content = content!!

  override fun dispose() {
    removeAll()
  }
}
