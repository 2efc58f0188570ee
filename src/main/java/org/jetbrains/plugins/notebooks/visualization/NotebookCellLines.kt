package org.jetbrains.plugins.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Key

/**
 * The cells of a notebook document: a line starting with `#%%` opens a cell (`#%% md` markdown, `#%% raw` raw, any
 * other code); text before the first marker line is a code cell without a top line. Kept up to date on every change.
 */
class NotebookCellLines private constructor(private val document: Document) {
  enum class CellType { CODE, MARKDOWN, RAW }

  enum class MarkersAtLines(val hasTopLine: Boolean) { NO(false), TOP(true) }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val markers: MarkersAtLines)

  var intervals: List<Interval> = emptyList()
    private set

  /** One pointer per interval, in the same order. */
  internal var pointers: List<Pointer> = emptyList()
    private set

  // Offsets of each interval's marker line (start, end), -1 for a cell without one.
  private var markerStarts = IntArray(0)
  private var markerEnds = IntArray(0)

  internal class Pointer : NotebookIntervalPointer {
    var interval: Interval? = null
    override fun get(): Interval? = interval
  }

  init {
    update(null)
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = update(event)
    })
  }

  /** A cell keeps its pointer while the edit leaves its marker line alone, wherever that line moves. */
  private fun update(event: DocumentEvent?) {
    val byNewMarkerStart = HashMap<Int, Pointer>()
    pointers.forEachIndexed { i, pointer ->
      val start = markerStarts[i]
      val newStart = when {
        event == null || start < 0 || event.offset >= markerEnds[i] -> start
        event.offset + event.oldLength <= start -> start + event.newLength - event.oldLength
        else -> return@forEachIndexed
      }
      byNewMarkerStart[newStart] = pointer
    }

    val newIntervals = ArrayList<Interval>()
    val starts = ArrayList<Int>()
    val ends = ArrayList<Int>()
    val text = document.charsSequence
    for (line in 0 until document.lineCount) {
      val start = document.getLineStartOffset(line)
      val end = document.getLineEndOffset(line)
      val type = markerType(text.subSequence(start, end))
      if (type != null) {
        newIntervals += Interval(newIntervals.size, type, line..line, MarkersAtLines.TOP)
        starts += start
        ends += end
      }
      else if (newIntervals.isEmpty()) {
        newIntervals += Interval(0, CellType.CODE, line..line, MarkersAtLines.NO)
        starts += -1
        ends += -1
      }
      else {
        newIntervals[newIntervals.size - 1] = newIntervals.last().let { it.copy(lines = it.lines.first..line) }
      }
    }

    val newPointers = starts.map { byNewMarkerStart.remove(it) ?: Pointer() }
    pointers.filter { it !in newPointers }.forEach { it.interval = null }
    newPointers.forEachIndexed { i, pointer -> pointer.interval = newIntervals[i] }
    intervals = newIntervals
    pointers = newPointers
    markerStarts = starts.toIntArray()
    markerEnds = ends.toIntArray()
  }

  companion object {
    private val KEY = Key.create<NotebookCellLines>("NotebookCellLines")

    operator fun get(editor: Editor): NotebookCellLines = get(editor.document)

    operator fun get(document: Document): NotebookCellLines = synchronized(KEY) {
      document.getUserData(KEY) ?: NotebookCellLines(document).also { document.putUserData(KEY, it) }
    }

    /** The type of a cell marker line, null for any other line. */
    fun markerType(line: CharSequence): CellType? {
      if (!line.startsWith("#%%")) return null
      return when (line.substring(3).trim().substringBefore(' ')) {
        "md" -> CellType.MARKDOWN
        "raw" -> CellType.RAW
        else -> CellType.CODE
      }
    }
  }
}

/** The intervals that share a line with [lines]. */
fun getCells(cellLines: NotebookCellLines, lines: IntRange): List<NotebookCellLines.Interval> =
  cellLines.intervals.filter { it.lines.first <= lines.last && lines.first <= it.lines.last }

fun getCells(editor: Editor, lines: IntRange): List<NotebookCellLines.Interval> = getCells(NotebookCellLines.get(editor), lines)
