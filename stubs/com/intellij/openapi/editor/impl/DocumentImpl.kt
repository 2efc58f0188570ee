// Stand-in for the host IDE's API: the Document implementation with its range markers.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.UserDataHolderBase
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(text)
  private var lineStarts = lineStarts()
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<WeakReference<RangeMarkerImpl>>()

  @Volatile
  override var modificationStamp: Long = 0
    private set

  override val text: String
    @Synchronized get() = buffer.toString()
  override val charsSequence: CharSequence get() = text
  override val textLength: Int
    @Synchronized get() = buffer.length
  override val lineCount: Int
    @Synchronized get() = if (buffer.isEmpty()) 0 else lineStarts.size

  /**
   * An offset past the text's end gives the last line, and a negative one gives -1; the host
   * throws for both.
   */
  @Synchronized
  override fun getLineNumber(offset: Int): Int = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }

  @Synchronized
  override fun getLineStartOffset(line: Int): Int = lineStarts[line]

  // The offset before the line's line break.
  @Synchronized
  override fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else buffer.length

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  override fun setText(text: CharSequence) = replaceString(0, textLength, text)

  /**
   * No write action is checked here; the host throws unless the change runs inside one.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = synchronized(this) { DocumentEvent(this, startOffset, buffer.substring(startOffset, endOffset), s.toString()) }
    listeners.forEach { it.beforeDocumentChange(event) }
    synchronized(this) {
      buffer.replace(startOffset, endOffset, s.toString())
      lineStarts = lineStarts()
      modificationStamp = STAMPS.incrementAndGet()
      markers.removeIf { it.get()?.changed(event) != true }
    }
    listeners.forEach { it.documentChanged(event) }
  }

  /**
   * Only '\n' breaks lines, and a '\r' stays in the text; the host's document rejects '\r' unless
   * it was created to accept it.
   */
  private fun lineStarts(): IntArray = (listOf(0) + buffer.indices.filter { buffer[it] == '\n' }.map { it + 1 }).toIntArray()

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = createMarker(startOffset, endOffset)

  // Host-internal: also the markers behind carets, inlays and highlighters.
  internal fun createMarker(startOffset: Int, endOffset: Int, stickingToRight: Boolean = false): RangeMarkerImpl =
    RangeMarkerImpl(this, startOffset, endOffset, stickingToRight).also { markers += WeakReference(it) }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners += listener
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners -= listener
  }

  companion object {
    private val STAMPS = AtomicLong()
    private val IDS = AtomicLong()
  }

  // Text inserted at a non-empty marker's start goes before it, at its end after it; an empty marker stays before
  // inserted text unless stickingToRight. A marker whose whole text is replaced becomes invalid.
  internal class RangeMarkerImpl(
    override val document: Document,
    override var startOffset: Int,
    override var endOffset: Int,
    private val stickingToRight: Boolean,
  ) : UserDataHolderBase(), RangeMarkerEx {
    override val id: Long = IDS.incrementAndGet()
    @Volatile
    override var isValid: Boolean = true

    override fun dispose() {
      isValid = false
    }

    // False when the marker is (or became) invalid.
    fun changed(event: DocumentEvent): Boolean {
      val empty = startOffset == endOffset
      if (!empty && event.oldLength > 0 && event.offset <= startOffset && event.offset + event.oldLength >= endOffset) isValid = false
      if (!isValid) return false
      startOffset = map(startOffset, event, if (empty) stickingToRight else true)
      endOffset = map(endOffset, event, if (empty) stickingToRight else false)
      return true
    }

    private fun map(offset: Int, event: DocumentEvent, toRight: Boolean): Int = when {
      offset < event.offset || (offset == event.offset && !toRight) -> offset
      offset >= event.offset + event.oldLength -> offset + event.newLength - event.oldLength
      toRight -> event.offset + event.newLength
      else -> event.offset
    }
  }
}
