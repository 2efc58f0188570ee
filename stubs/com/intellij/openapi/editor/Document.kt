// Stand-in for the host IDE's API: Document, RangeMarker, an editor's models and inlays, EditorFactory.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import java.awt.Graphics
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  // An empty document has no lines; otherwise one more than the line breaks.
  val lineCount: Int
  val modificationStamp: Long

  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int

  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker

  fun addDocumentListener(listener: DocumentListener)
  fun removeDocumentListener(listener: DocumentListener)
}

interface RangeMarker : UserDataHolder {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  // False once an edit removed all of a non-empty range, or after dispose.
  val isValid: Boolean

  fun dispose()
}

data class LogicalPosition(val line: Int, val column: Int)

enum class EditorKind { UNTYPED, MAIN_EDITOR, DIFF }

enum class ScrollType { MAKE_VISIBLE }

interface Caret {
  val editor: Editor
  val offset: Int
}

// The stand-in editor has one caret.
interface CaretModel {
  val currentCaret: Caret
  val offset: Int
  val logicalPosition: LogicalPosition

  fun moveToOffset(offset: Int)
}

// The stand-in makes no selections: the empty selection at the caret.
interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
}

interface ScrollingModel {
  fun scrollToCaret(scrollType: ScrollType)
}

class EditorSettings {
  var isLineNumbersShown: Boolean = false
  var isLineMarkerAreaShown: Boolean = true
}

interface TextAnnotationGutterProvider {
  fun getLineText(line: Int, editor: Editor): String?
}

interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int

  fun calcHeightInPixels(inlay: Inlay<*>): Int

  fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
}

// A block element shown between lines: below the line of its offset, or above it when showAbove.
interface Inlay<T : EditorCustomElementRenderer> : Disposable {
  val editor: Editor
  val renderer: T
  val offset: Int
  val isRelatedToPrecedingText: Boolean
  val showAbove: Boolean
  val priority: Int
  val widthInPixels: Int
  val heightInPixels: Int
}

interface InlayModel {
  fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean,
                                                         priority: Int, renderer: T): Inlay<T>

  // Block inlays with an offset in [startOffset, endOffset], in offset order, then by priority (higher first).
  fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
}

object EditorFactory {
  private val editors = CopyOnWriteArrayList<EditorImpl>()

  val allEditors: Array<Editor>
    get() = editors.toTypedArray()

  fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, EditorKind.UNTYPED)

  fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor {
    val editor = EditorImpl(document, project, kind)
    editors += editor
    LISTENER_EP.extensionList.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    return editor
  }

  fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    LISTENER_EP.extensionList.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    (editor as EditorImpl).release()
  }

  private val LISTENER_EP = ExtensionPointName<EditorFactoryListener>("com.intellij.editorFactoryListener")

  @JvmStatic
  fun getInstance(): EditorFactory = this
}
