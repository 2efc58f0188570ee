/*
 * For each code cell in a Jupyter editor, checks whether the cell's last execute result is a
 * pandas DataFrame or Series and, if so, shows it as a table inlay after the cell's last line. The
 * factory reads the result from the backed notebook. It reuses an existing controller when the
 * offset, execution count and text all match; otherwise it builds a data key and a new table
 * component. The inlay owns its component, so the component is disposed with it.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.outputs

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import java.awt.Graphics
import java.awt.Rectangle
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.notebook
import org.jetbrains.plugins.notebooks.jupyter.editor.isJupyter
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterOutputType
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.JupyterTableOutputComponent
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.elementToString
import org.jetbrains.plugins.notebooks.jupyter.tables.newapi.isPandasDataFrame
import org.jetbrains.plugins.notebooks.tables.panel.PrepareForOuterScrollPane
import org.jetbrains.plugins.notebooks.tables.py.DSTableDataType
import org.jetbrains.plugins.notebooks.visualization.NotebookCellInlayController
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointerFactory
import org.jetbrains.plugins.notebooks.visualization.ui.addComponentInlay

/**
 * Shows a code cell's result as a table under the cell when it is a pandas DataFrame or Series.
 */
internal class JupyterTableOutputInlayController(
  override val factory: Factory,
  val component: JupyterTableOutputComponent,
  offset: Int,
) : NotebookCellInlayController {
  /**
   * Places the inlay at the end offset with priority 0; registering the component under the inlay
   * disposes the component when the inlay goes.
   */
  override val inlay: Inlay<*> = component.editor.addComponentInlay(component, true, false, priority = 0, offset = offset).also {
    Disposer.register(it, component)
  }

  /**
   * Table outputs paint nothing in the gutter and add no gutter markers.
   */
  override fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle, interval: NotebookCellLines.Interval) {}

  override fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval) {}

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(
      editor: EditorImpl,
      currentControllers: Collection<NotebookCellInlayController>,
      intervalIterator: ListIterator<NotebookCellLines.Interval>,
    ): NotebookCellInlayController? {
      if (!editor.isJupyter) return null
      // Consumes exactly one interval, and only after the editor check has passed.
      val interval = intervalIterator.next()
      if (interval.type != NotebookCellLines.CellType.CODE) return null
      val notebookFile = editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return null
      // The interval's ordinal indexes the notebook's cells; an index out of range, or a cell that
      // is not a JupyterCell, yields no table.
      val cell = notebookFile.notebook.cells.getOrNull(interval.ordinal) as? JupyterCell ?: return null
      // Only the last execute_result counts; stream and display outputs are ignored.
      val result = cell.outputs?.outputs?.lastOrNull { it.outputType == JupyterOutputType.EXECUTE_RESULT } ?: return null
      val data = result.json["data"] as? ObjectNode ?: return null
      val dataType = when {
        data.isPandasDataFrame -> DSTableDataType.DATA_FRAME
        // A Series is recognised only by its plain-text footer, matched by SERIES_FOOTER.
        SERIES_FOOTER.containsMatchIn(data["text/plain"].elementToString()) -> DSTableDataType.SERIES
        else -> return null
      }
      // A DataFrame is shown from its HTML rendering and a Series from its plain text; this same
      // text is also the key used for reuse.
      val text = data[if (dataType == DSTableDataType.DATA_FRAME) "text/html" else "text/plain"].elementToString()
      // A missing or non-integer count becomes null.
      val executionCount = result.json["execution_count"]?.takeIf { it.isInt }?.intValue()
      // interval.lines.last is the cell's last line, so the table sits just after the cell's text.
      val offset = editor.document.getLineEndOffset(interval.lines.last)

      // The same result at the same place keeps its table.
      currentControllers.filterIsInstance<JupyterTableOutputInlayController>().firstOrNull {
        val key = it.component.dataKey
        // A new execution count or changed text builds a fresh table, even at the same offset.
        it.inlay.offset == offset && key?.executionCount == executionCount && key?.data == text
      }?.let { return it }

      val key = JupyterTableOutputDataKey(interval, NotebookIntervalPointerFactory.get(editor).create(interval), executionCount, text, dataType)
      val component = JupyterTableOutputComponent(editor)
      component.addData(editor, key, loadFullTable = false, isLastComponent = true, containerListener = PrepareForOuterScrollPane)
      return JupyterTableOutputInlayController(this, component, offset)
    }
  }

  companion object {
    // The last line of a pandas Series' text: "Name: b, Length: 250, dtype: int64" (name and length optional).
    private val SERIES_FOOTER = Regex("(^|\\n)(Name: .*, )?(Length: \\d+, )?dtype: \\S+\\s*$")
  }
}
