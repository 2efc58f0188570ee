// Stand-in for the host IDE's API: a variables view over one stack frame; its root starts loading at once.
package com.intellij.xdebugger.impl.frame

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode

class XStandaloneVariablesView(project: Project, editorsProvider: XDebuggerEditorsProvider, stackFrame: XStackFrame) {
  val tree = XDebuggerTree()

  init {
    val root = object : XValueContainerNode<XStackFrame>(tree, null, stackFrame) {}
    tree.root = root
    root.startComputingChildren()
  }
}
