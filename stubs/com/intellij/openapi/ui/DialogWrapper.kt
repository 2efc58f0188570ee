// Stand-in for the host IDE's API: DialogWrapper (a modal JDialog made when shown) and SimpleToolWindowPanel.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants

abstract class DialogWrapper(project: Project?) {
  private val contentPanel = JPanel(BorderLayout())
  private var dialog: JDialog? = null
  private var isOK = false
  var title: String = ""

  val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) = doOKAction()
  }
  private val okButton = JButton(okAction)

  protected abstract fun createCenterPanel(): JComponent?

  // The center panel above the OK and Cancel buttons.
  protected fun init() {
    createCenterPanel()?.let { contentPanel.add(it, BorderLayout.CENTER) }
    contentPanel.add(JPanel().apply {
      add(okButton)
      add(JButton(object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent?) = doCancelAction()
      }))
    }, BorderLayout.SOUTH)
  }

  fun pack() {
    dialog?.pack()
  }

  // Blocks until the dialog is closed; true when closed with OK (closing the window cancels).
  fun showAndGet(): Boolean {
    val dialog = JDialog(null as Frame?, title, true).also { dialog = it }
    dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    dialog.contentPane = contentPanel
    dialog.rootPane.defaultButton = okButton
    dialog.pack()
    dialog.isVisible = true
    return isOK
  }

  protected open fun doOKAction() {
    if (!okAction.isEnabled) return
    isOK = true
    dialog?.dispose()
  }

  open fun doCancelAction() {
    dialog?.dispose()
  }
}

open class SimpleToolWindowPanel(val isVertical: Boolean) : JPanel(BorderLayout())
