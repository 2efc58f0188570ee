// Stand-in for the host IDE's API: DnDSupport, installs a drop handler on a component.
package com.intellij.ide.dnd

import java.awt.Point
import java.awt.datatransfer.Transferable
import javax.swing.JComponent

class DnDSupport private constructor(private val component: JComponent) {
  private var dropHandler: DnDDropHandler? = null

  fun setDropHandler(handler: DnDDropHandler): DnDSupport = apply { dropHandler = handler }

  fun install() {
    component.putClientProperty(DnDDropHandler::class.java, dropHandler)
  }

  companion object {
    @JvmStatic
    fun createBuilder(component: JComponent): DnDSupport = DnDSupport(component)

    // Host-internal (the launcher's drop event): data dropped at point on the component; false when not handled.
    internal fun drop(component: JComponent, point: Point, transferable: Transferable): Boolean =
      (component.getClientProperty(DnDDropHandler::class.java) as? DnDDropHandler.WithResult)?.tryDrop(DnDEvent(component, point, transferable)) ?: false
  }
}
