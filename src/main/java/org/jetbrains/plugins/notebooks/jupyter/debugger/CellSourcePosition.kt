package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.xdebugger.XSourcePosition

/**
 * Where a cell's source starts in the notebook's text: [start] is the position of the source's first line.
 */
class CellSourcePosition(val start: XSourcePosition)
