// Stand-in for the host IDE's API: the panel { row { ... } } layout DSL; a row's label, then its components.
package com.intellij.ui.layout

import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

fun panel(init: LayoutBuilder.() -> Unit): JPanel = LayoutBuilder().apply(init).panel

class LayoutBuilder internal constructor() {
  internal val panel = JPanel(GridBagLayout())
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row = Row(panel, rows++).apply { label?.let { label(it) } }.apply(init)
}

class Row internal constructor(private val panel: JPanel, private val index: Int) {
  private var column = 0

  fun <T : JComponent> component(component: T): CellBuilder<T> {
    panel.add(component, GridBagConstraints().apply { gridx = column++; gridy = index; anchor = GridBagConstraints.WEST })
    return CellBuilder(component)
  }

  operator fun <T : JComponent> T.invoke(): CellBuilder<T> = component(this)

  fun label(text: String): CellBuilder<JLabel> = component(JLabel(text))

  fun errorLabel(text: String): CellBuilder<JLabel> = component(JLabel(text).apply { foreground = Color.RED })

  fun checkBox(text: String, isSelected: Boolean, actionListener: (event: ActionEvent, component: JCheckBox) -> Unit): CellBuilder<JCheckBox> =
    component(JCheckBox(text, isSelected).apply { addActionListener { actionListener(it, this) } })
}

class CellBuilder<T : JComponent> internal constructor(private val component: T) {
  // The component takes the focus when shown.
  fun focused(): CellBuilder<T> = apply { component.addHierarchyListener { if (component.isShowing) component.requestFocusInWindow() } }
}
