// Stand-in for the host IDE's API: the variables tree (a plain model, no Swing view) and its listeners.
package com.intellij.xdebugger.impl.ui.tree

import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import java.util.concurrent.CopyOnWriteArrayList

interface XDebuggerTreeListener {
  fun childrenLoaded(node: XDebuggerTreeNode, children: MutableList<out XValueContainerNode<*>?>, last: Boolean)
}

class XDebuggerTree {
  private val listeners = CopyOnWriteArrayList<XDebuggerTreeListener>()
  lateinit var root: XDebuggerTreeNode

  fun addTreeListener(listener: XDebuggerTreeListener) = listeners.add(listener)

  fun removeTreeListener(listener: XDebuggerTreeListener) = listeners.remove(listener)

  internal fun childrenLoaded(node: XDebuggerTreeNode, children: MutableList<out XValueContainerNode<*>?>, last: Boolean) =
    listeners.forEach { it.childrenLoaded(node, children, last) }
}
