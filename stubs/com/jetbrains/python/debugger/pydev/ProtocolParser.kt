// Stand-in for the host IDE's API: (Python support) pydevd: its variable groups, table commands, and reading its XML.
package com.jetbrains.python.debugger.pydev

import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.ArrayChunkBuilder
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

interface ProcessDebugger {
  enum class GROUP_TYPE { DEFAULT, SPECIAL }
}

enum class TableCommandType { DF_INFO, SLICE }

object ProtocolParser {
  // <xml><var name="n" type="int" qualifier="builtins" value="int%3A 5" isContainer="True" />...</xml>
  @JvmStatic
  fun parseValues(text: String, frameAccessor: PyFrameAccessor?): List<PyDebugValue> =
    elements(text).filter { it.tagName == "var" }.map { parseValue(it, frameAccessor) }

  @JvmStatic
  fun parseValue(text: String, frameAccessor: PyFrameAccessor?): PyDebugValue =
    parseValues(text, frameAccessor).firstOrNull() ?: throw PyDebuggerException("Expected <var> in $text")

  // <xml><array slice rows cols .../>[<headerdata><colheader label/>..<rowheader label/>..</headerdata>]
  // <arraydata rows cols/><row index="0"/><var/>..</xml>
  @JvmStatic
  fun parseArrayValues(text: String, frameAccessor: PyFrameAccessor?): ArrayChunk {
    val builder = ArrayChunkBuilder()
    var row = -1
    var col = 0
    for (element in elements(text)) {
      when (element.tagName) {
        "array" -> {
          builder.slicePresentation = element.getAttribute("slice")
          builder.rows = element.getAttribute("rows").toInt()
          builder.columns = element.getAttribute("cols").toInt()
        }
        "headerdata" -> children(element).forEach {
          if (it.tagName == "colheader") builder.columnLabels += it.getAttribute("label")
          else builder.rowLabels += it.getAttribute("label")
        }
        "arraydata" -> builder.data = Array(element.getAttribute("rows").toInt()) { arrayOfNulls(element.getAttribute("cols").toInt()) }
        "row" -> {
          row = element.getAttribute("index").toInt()
          col = 0
        }
        "var" -> builder.data[row][col++] = parseValue(element, frameAccessor).value
      }
    }
    return builder.createArrayChunk()
  }

  private fun parseValue(v: Element, frameAccessor: PyFrameAccessor?): PyDebugValue {
    val type = v.getAttribute("type")
    val qualifier = v.getAttribute("qualifier")
    // pydevd may lead the value with its type: "int: 5", "<class 'list'>: [1, 2]".
    val value = decode(v.getAttribute("value")).replaceFirst(Regex("^(${Regex.escape(type)}|<class '[^']*'>): "), "")
    val name = decode(v.getAttribute("name"))
    val container = v.getAttribute("isContainer") == "True"
    val errorOnEval = v.getAttribute("isErrorOnEval") == "True"
    return if (type == "DataFrame" && qualifier.startsWith("pandas"))
      DataFrameDebugValue(name, type, qualifier, value, container, errorOnEval, null, frameAccessor)
    else PyDebugValue(name, type, qualifier, value, container, errorOnEval, null, frameAccessor)
  }

  // pydevd URL-quotes names and values; a '+' left unquoted stays a '+'.
  private fun decode(text: String) = URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8)

  // The children of <xml>; text printed around it is skipped.
  private fun elements(text: String): List<Element> {
    val start = text.indexOf("<xml")
    if (start < 0) throw PyDebuggerException("No <xml> in $text")
    val end = text.lastIndexOf("</xml>")
    val xml = if (end < start) text.substring(start) else text.substring(start, end + 6)
    val root = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(xml.reader())).documentElement
    }
    catch (e: Exception) {
      throw PyDebuggerException("Cannot parse $text: ${e.message}")
    }
    return children(root)
  }

  private fun children(parent: Element) = generateSequence(parent.firstChild) { it.nextSibling }.filterIsInstance<Element>().toList()
}
