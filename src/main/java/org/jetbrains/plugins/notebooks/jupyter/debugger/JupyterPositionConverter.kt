package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PySourcePosition

/**
 * Notebook positions to positions in the debugged cell's code (0-based line in the cell).
 */
class JupyterPositionConverter(private val project: Project) {
  fun convertToPython(position: XSourcePosition): PySourcePosition? {
    val cellStart = JupyterDebugCellIdManager.getInstance(project).getCellPosition(position.file)?.start ?: return null
    return PySourcePosition(position.file.path, position.line - cellStart.line)
  }
}
