package org.jetbrains.plugins.notebooks.tables.panel

import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import javax.swing.JScrollPane

/**
 * For a panel that sits in an outer scroll pane (the editor, the tab): tables added to it hand the mouse wheel to
 * the outer one.
 */
object PrepareForOuterScrollPane : ContainerAdapter() {
  override fun componentAdded(e: ContainerEvent) {
    prepare(e.child)
  }

  private fun prepare(component: java.awt.Component) {
    if (component is JScrollPane) component.isWheelScrollingEnabled = false
    if (component is Container) component.components.forEach(::prepare)
  }
}
