// Stand-in for the host IDE's API: drag and drop handlers, events and DnDSupport.
package com.intellij.ide.dnd

import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.Transferable
import javax.swing.JComponent

// A drop: the transferred data, the component it was dropped on and the point in that component.
class DnDEvent(val handlerComponent: Component?, val point: Point, transferable: Transferable) : Transferable by transferable

interface DnDDropHandler {
  fun drop(event: DnDEvent)

  interface WithResult : DnDDropHandler {
    // False when the drop was not handled.
    fun tryDrop(event: DnDEvent?): Boolean

    override fun drop(event: DnDEvent) {
      tryDrop(event)
    }
  }
}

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
