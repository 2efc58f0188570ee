/*
 * Holds a snapshot of one Jupyter variables environment: its frame accessor, optional top-level
 * values and variables view, and child lists keyed by debugger group type.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import org.jetbrains.plugins.notebooks.jupyter.variables.JupyterVarsFrameAccessor

internal data class EnvState(
  val frameAccessor: JupyterVarsFrameAccessor,
  val values: XValueChildrenList?,
  val tree: XStandaloneVariablesView?,
  val map: Map<ProcessDebugger.GROUP_TYPE, XValueChildrenList>,
)
