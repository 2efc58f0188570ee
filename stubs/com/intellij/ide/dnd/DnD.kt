// Stand-in for the host IDE's API: drag and drop handlers and events.
package com.intellij.ide.dnd

import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.Transferable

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
