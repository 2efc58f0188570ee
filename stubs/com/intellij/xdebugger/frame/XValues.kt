// Stand-in for the host IDE's API: debugger values, groups, frames and the nodes their children go to.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition
import javax.swing.Icon

/**
 * Only addChildren is declared; the IDE's node also takes an error message or a too-many-children
 * notice.
 */
fun interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
}

fun interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String?, hasChildren: Boolean)
}

abstract class XValueContainer {
  open fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList.EMPTY, true)
}

abstract class XValue : XValueContainer() {
  abstract fun computePresentation(node: XValueNode)
}

abstract class XValueGroup(val name: String) : XValueContainer()

abstract class XStackFrame : XValueContainer() {
  open val sourcePosition: XSourcePosition? get() = null
}

// Named values, and groups shown above them.
class XValueChildrenList(initialCapacity: Int = 10) {
  private val names = ArrayList<String>(initialCapacity)
  private val values = ArrayList<XValue>(initialCapacity)
  val topGroups = ArrayList<XValueGroup>()

  fun add(name: String, value: XValue) {
    names += name
    values += value
  }

  fun addTopGroup(group: XValueGroup) {
    topGroups += group
  }

  fun size() = values.size
  fun getName(i: Int) = names[i]
  fun getValue(i: Int) = values[i]

  companion object {
    @JvmField
    val EMPTY = XValueChildrenList(0)
  }
}
