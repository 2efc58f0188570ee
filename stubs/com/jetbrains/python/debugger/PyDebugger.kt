// Stand-in for the host IDE's API: (Python support) the Python debugger's frames, threads, positions and errors.
package com.jetbrains.python.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.jetbrains.python.debugger.pydev.ProcessDebugger

class PyDebuggerException(message: String) : Exception(message)

interface PyDebugCallback<T> {
  fun ok(value: T)
  fun error(exception: PyDebuggerException)
}

class PyDebuggerEditorsProvider : XDebuggerEditorsProvider()

// A position as the Python debugger names it (file path, line).
class PySourcePosition(val file: String, val line: Int)

class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: PySourcePosition?)

class PyThreadInfo(val id: String, val name: String, val frames: List<PyStackFrameInfo>?, val stopReason: Int)

// Its children are the frame's variables, loaded off the calling thread; a failed load shows none.
open class PyStackFrame(private val frameAccessor: PyFrameAccessor, private val frameInfo: PyStackFrameInfo,
                        override val sourcePosition: XSourcePosition?) : XStackFrame() {
  val threadId get() = frameInfo.threadId
  val frameId get() = frameInfo.id

  override fun computeChildren(node: XCompositeNode) {
    ApplicationManager.getApplication().executeOnPooledThread {
      val children = try {
        frameAccessor.loadFrame(this)
      }
      catch (e: Exception) {
        Logger.getInstance(PyStackFrame::class.java).warn("Failed to load frame ${frameInfo.name}", e)
        null
      }
      node.addChildren(children ?: XValueChildrenList.EMPTY, true)
    }
  }
}

class PyXValueGroup(name: String, val groupType: ProcessDebugger.GROUP_TYPE, private val values: XValueChildrenList) : XValueGroup(name) {
  override fun computeChildren(node: XCompositeNode) = node.addChildren(values, true)
}

// A rectangular piece of an array or DataFrame, as the array viewer shows it.
class ArrayChunk(val slicePresentation: String, val rows: Int, val columns: Int, val data: Array<Array<String?>>,
                 val rowLabels: List<String>, val columnLabels: List<String>)

class ArrayChunkBuilder {
  var slicePresentation = ""
  var rows = 0
  var columns = 0
  var data = arrayOf<Array<String?>>()
  val rowLabels = mutableListOf<String>()
  val columnLabels = mutableListOf<String>()

  fun createArrayChunk() = ArrayChunk(slicePresentation, rows, columns, data, rowLabels, columnLabels)
}
