package org.jetbrains.plugins.notebooks.jupyter.editor

/**
 * What lies on each side of the border under a cell; the bar shows under code cells only.
 */
sealed class BelowCellBorderKind(val hasProgressBar: Boolean)

object BetweenCodeCells : BelowCellBorderKind(true)
object CodeCellToTextCell : BelowCellBorderKind(true)
object TextCellToCodeCell : BelowCellBorderKind(false)
object BetweenTextCells : BelowCellBorderKind(false)
