// Stand-in for the host IDE's API: what EditorImpl does (a fixed line grid, block inlays between lines), EditorComponentImpl, FoldingPopupManager.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorColorsSchemeImpl
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.Consumer
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JScrollPane
import kotlin.math.max
import kotlin.math.min

// EditorImpl (Java) adds getVirtualFile(), so that it reads as a platform type.
abstract class EditorImplBase internal constructor(
  private val document: Document,
  private val project: Project?,
  private val kind: EditorKind,
) : UserDataHolderBase(), EditorEx {
  private val markers = document as DocumentImpl
  private val contentComponent = EditorComponentImpl(this as EditorImpl)
  private val gutter = EditorGutterComponentEx()
  private val component = JScrollPane(contentComponent).apply { setRowHeaderView(gutter) }
  private val caretModel = CaretModelImpl()
  private val inlayModel = InlayModelImpl()
  private val markupModel = MarkupModelImpl()
  private val settings = EditorSettings()
  private var colorsScheme: EditorColorsScheme = EditorColorsSchemeImpl()
  private var highlighter: EditorHighlighter? = null
  private var rendererMode = false
  private var disposed = false

  // Mirrored editors put the vertical scroll bar on the left; this one never does.
  val isMirrored: Boolean get() = false

  override fun getDocument() = document
  override fun getProject() = project
  override fun getEditorKind() = kind
  override fun isDisposed() = disposed
  override fun getCaretModel(): CaretModel = caretModel
  /**
   * The selection is always empty at the caret in this stub, unlike IntelliJ, where the selection
   * can span text apart from the caret.
   */
  override fun getSelectionModel() = object : SelectionModel {
    override val selectionStart get() = caretModel.offset
    override val selectionEnd get() = caretModel.offset
  }
  override fun getScrollingModel() = object : ScrollingModel {
    // The scroll type is ignored in this stub: the caret's cell is only brought into view, while
    // IntelliJ scrolls differently for each type, for example centering the caret for CENTER.
    override fun scrollToCaret(scrollType: ScrollType) {
      val xy = logicalPositionToXY(caretModel.logicalPosition)
      contentComponent.scrollRectToVisible(Rectangle(xy.x, xy.y, CHAR_WIDTH, LINE_HEIGHT))
    }
  }
  override fun getInlayModel(): InlayModel = inlayModel
  override fun getMarkupModel(): MarkupModelEx = markupModel
  override fun getColorsScheme() = colorsScheme
  override fun setColorsScheme(scheme: EditorColorsScheme) {
    colorsScheme = scheme
  }
  override fun getSettings() = settings
  override fun getContentComponent() = contentComponent
  override fun getComponent() = component
  override fun getGutter() = gutter
  override fun getHighlighter() = highlighter
  override fun setHighlighter(highlighter: EditorHighlighter?) {
    this.highlighter = highlighter
  }
  override fun isRendererMode() = rendererMode
  override fun setRendererMode(isRendererMode: Boolean) {
    rendererMode = isRendererMode
  }

  // Host-internal, from EditorFactory.releaseEditor.
  internal fun release() {
    disposed = true
    inlayModel.inlays.forEach { it.dispose() }
    markupModel.highlighters.forEach { it.dispose() }
  }

  // The top of each line; inlays shown above a line come before it, the others after it. Also the total height.
  private fun lineTops(): Pair<IntArray, Int> {
    val byLine = inlayModel.inlays.groupBy { document.getLineNumber(it.offset) }
    val tops = IntArray(max(document.lineCount, 1))
    var y = 0
    for (line in tops.indices) {
      val inlays = byLine[line].orEmpty().sortedByDescending { it.priority }
      inlays.filter { it.showAbove }.forEach { y += it.heightInPixels }
      tops[line] = y
      y += LINE_HEIGHT
      inlays.filter { !it.showAbove }.forEach { y += it.heightInPixels }
    }
    return tops to y
  }

  // Points below the text give lines past the end, as if the text went on.
  override fun xyToLogicalPosition(p: Point): LogicalPosition {
    val (tops, height) = lineTops()
    val line = if (p.y >= height) tops.size + (p.y - height) / LINE_HEIGHT else max(0, tops.indexOfLast { it <= p.y })
    return LogicalPosition(line, max(0, p.x) / CHAR_WIDTH)
  }

  override fun logicalPositionToXY(pos: LogicalPosition): Point {
    val (tops, height) = lineTops()
    return Point(pos.column * CHAR_WIDTH, tops.getOrElse(pos.line) { height + (pos.line - tops.size) * LINE_HEIGHT })
  }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  override fun toString() = "EditorImpl[${virtualFile?.name}]"

  private inner class CaretModelImpl : CaretModel, Caret {
    private var marker = markers.createMarker(0, 0)

    override val editor: Editor get() = this@EditorImplBase
    override val currentCaret: Caret get() = this
    override val offset get() = min(marker.startOffset, document.textLength)
    override val logicalPosition get() = offsetToLogicalPosition(offset)

    override fun moveToOffset(offset: Int) {
      marker.dispose()
      marker = markers.createMarker(offset, offset)
    }
  }

  private inner class InlayModelImpl : InlayModel {
    val inlays = CopyOnWriteArrayList<InlayImpl<*>>()

    override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean,
                                                                    priority: Int, renderer: T): Inlay<T> =
      InlayImpl(markers.createMarker(offset, offset, !relatesToPrecedingText), renderer, relatesToPrecedingText, showAbove, priority)
        .also { inlays += it }

    override fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> =
      inlays.filter { it.offset in startOffset..endOffset }.sortedWith(compareBy<Inlay<*>> { it.offset }.thenByDescending { it.priority })
  }

  private inner class InlayImpl<T : EditorCustomElementRenderer>(
    private val marker: DocumentImpl.RangeMarkerImpl,
    override val renderer: T,
    override val isRelatedToPrecedingText: Boolean,
    override val showAbove: Boolean,
    override val priority: Int,
  ) : Inlay<T>, RangeMarkerEx by marker {
    override val editor: Editor get() = this@EditorImplBase
    override val offset get() = marker.startOffset
    /**
     * Width and height are measured once at creation in this stub, while IntelliJ measures them
     * again when the inlay is updated.
     */
    override val widthInPixels = renderer.calcWidthInPixels(this)
    override val heightInPixels = renderer.calcHeightInPixels(this)

    override fun dispose() {
      marker.dispose()
      inlayModel.inlays.remove(this)
    }
  }

  private inner class MarkupModelImpl : MarkupModelEx {
    val highlighters = CopyOnWriteArrayList<RangeHighlighterImpl>()

    override val allHighlighters: Array<RangeHighlighter> get() = highlighters.filter { it.isValid }.toTypedArray()

    /**
     * The attributes key and the persistence flag are ignored in this stub, while IntelliJ takes
     * the highlighter's text attributes from the key.
     */
    override fun addRangeHighlighterAndChangeAttributes(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int,
                                                        layer: Int, targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                                        changeAttributesAction: Consumer<in RangeHighlighterEx>?): RangeHighlighterEx =
      RangeHighlighterImpl(markers.createMarker(startOffset, endOffset), layer, targetArea)
        .also { changeAttributesAction?.consume(it); highlighters += it }
  }

  private class RangeHighlighterImpl(marker: RangeMarkerEx, override val layer: Int, override val targetArea: HighlighterTargetArea) :
    RangeHighlighterEx, RangeMarkerEx by marker {
    override var lineMarkerRenderer: LineMarkerRenderer? = null
  }

  companion object {
    /**
     * These sizes are fixed in this stub, while IntelliJ derives line height and character width
     * from the editor font.
     */
    private const val LINE_HEIGHT = 18
    private const val CHAR_WIDTH = 8
  }
}

/**
 * This component paints nothing in this stub, unlike IntelliJ's editor content component, which
 * draws the editor's text.
 */
class EditorComponentImpl internal constructor(val editor: EditorImpl) : JComponent()

object FoldingPopupManager {
  private val DISABLED = Key.create<Boolean>("FoldingPopupManager.disabled")

  @JvmStatic
  fun disableForEditor(editor: Editor) {
    editor.putUserData(DISABLED, true)
  }
}
