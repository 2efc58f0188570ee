// Stand-in for the host IDE's API: ActionLink and JBTextField.
package com.intellij.ui.components

import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JTextField

// A button drawn as a link.
class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    addActionListener { perform(it) }
  }
}

open class JBTextField : JTextField()
