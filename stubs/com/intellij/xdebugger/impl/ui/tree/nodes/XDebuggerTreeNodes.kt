// Stand-in for the host IDE's API: the variables tree's nodes; a container node's children come from its value container.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.tree.TreeNode

abstract class XDebuggerTreeNode(val tree: XDebuggerTree, private val parent: XDebuggerTreeNode?) : TreeNode {
  abstract val children: MutableList<out TreeNode>
  override fun getChildAt(childIndex: Int) = children[childIndex]
  override fun getChildCount() = children.size
  override fun getParent() = parent
  override fun getIndex(node: TreeNode?) = children.indexOf(node)
  override fun getAllowsChildren() = true
  override fun children() = Collections.enumeration(children)
}

abstract class XValueContainerNode<V : XValueContainer>(tree: XDebuggerTree, parent: XDebuggerTreeNode?, val valueContainer: V) :
  XDebuggerTreeNode(tree, parent), XCompositeNode {
  private val loaded = CopyOnWriteArrayList<XValueContainerNode<*>>()
  val loadedChildren: MutableList<out TreeNode> get() = ArrayList(loaded)
  override val children get() = loadedChildren

  fun startComputingChildren() = valueContainer.computeChildren(this)

  /**
   * Listeners hear the children on the calling thread, which is a pooled thread for loaded frames
   * and values, and last is only passed on; the IDE's node applies the update on the UI thread.
   */
  override fun addChildren(children: XValueChildrenList, last: Boolean) {
    val added = children.topGroups.map { XValueGroupNodeImpl(tree, this, it) } +
                (0 until children.size()).map { XValueNodeImpl(tree, this, children.getName(it), children.getValue(it)) }
    loaded += added
    tree.childrenLoaded(this, added.toMutableList(), last)
  }

  override fun isLeaf() = false
}

class XValueGroupNodeImpl(tree: XDebuggerTree, parent: XDebuggerTreeNode?, group: XValueGroup) :
  XValueContainerNode<XValueGroup>(tree, parent, group) {
  override fun toString() = valueContainer.name
}

class XValueNodeImpl(tree: XDebuggerTree, parent: XDebuggerTreeNode?, val name: String, value: XValue) :
  XValueContainerNode<XValue>(tree, parent, value), XValueNode {
  private var presentation = ""
  private var hasChildren = false

  init {
    value.computePresentation(this)
  }

  override fun setPresentation(icon: Icon?, type: String?, value: String?, hasChildren: Boolean) {
    presentation = "{$type} $value"
    this.hasChildren = hasChildren
  }

  override fun isLeaf() = !hasChildren
  override fun toString() = "$name $presentation"
}
