/*
 * Drives the kernel's debugger with debug adapter protocol requests sent over the Jupyter control
 * channel. Each request blocks its caller until the matching debug_reply arrives. request stores a
 * future under the outgoing message id, and onMessage completes that future when a reply names the
 * id as its parent. A "stopped" debug_event starts a coroutine that fetches the stack and reports
 * the suspension to the debug process. initialRun must run first: it initializes, attaches and
 * dumps the cell, which sets the source path that breakpoint syncing and cell frame mapping rely
 * on. handleStop clears that path and stops listening.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageChannel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageType

/**
 * The kernel's debugger (ipykernel with debugpy): debug adapter requests go as debug_request on the control channel,
 * replies come as debug_reply, events as debug_event on iopub. The cell runs as a normal execution; its code is
 * known to the debugger by the path `dumpCell` gives.
 */
internal class JupyterRemoteDebuggerAdapter(
  private val debugProcess: JupyterRemoteDebugProcess,
  private val notebookSession: JupyterNotebookSession,
) {
  /** Cell-relative 0-based line -> breakpoint. */
  val registeredBreakpoints = ConcurrentHashMap<Int, XLineBreakpoint<*>>()

  /**
   * Supplies the protocol's seq numbers; it is incremented before use, so the first request
   * carries seq 1.
   */
  private val sequence = AtomicInteger()
  /**
   * Pending replies, keyed by the id of the request message they answer; an entry is removed when
   * its reply arrives.
   */
  private val replies = ConcurrentHashMap<String, CompletableFuture<JsonNode>>()
  /**
   * Owns the message listener registration; disposing it in handleStop stops onMessage from being
   * called.
   */
  private val listening = Disposer.newDisposable()

  /** The debugged cell's path in the kernel; set once attached, breakpoints are sent from then on. */
  @Volatile
  private var cellSourcePath: String? = null

  init {
    notebookSession.kernelClient.addMessageListener(::onMessage, listening)
  }

  private fun onMessage(message: JupyterMessage) {
    when (message.header.messageType) {
      // A reply is matched by its parent header's message id; a reply with no parent header, or
      // one that matches no pending request, is dropped.
      JupyterMessageType.DEBUG_REPLY -> message.parentHeader?.let { replies.remove(it.messageId) }?.complete(message.messageContent)
      JupyterMessageType.DEBUG_EVENT -> if (message.messageContent["event"]?.asText() == "stopped") {
        val body = message.messageContent["body"]
        // Off the kernel client's thread, which brings the replies the stack needs.
        debugProcess.launch(Dispatchers.IO) {
          // The thread id is kept as text here and parsed back to an int in stackFrames.
          val threadId = body["threadId"].asText()
          // The reason becomes a StopReason ordinal: "breakpoint" gives 0, and an unknown or
          // missing reason gives -1.
          debugProcess.threadSuspended(PyThreadInfo(threadId, threadId, stackFrames(threadId), StopReason.ordinalOf(body["reason"]?.asText())), true)
        }
      }
      else -> {}
    }
  }

  private fun request(command: String, arguments: ObjectNode.() -> Unit = {}): JsonNode {
    val content = jackson.createObjectNode().put("seq", sequence.incrementAndGet()).put("type", "request").put("command", command)
    content.putObject("arguments").arguments()
    val message = JupyterMessage.create(JupyterMessageChannel.CONTROL, JupyterMessageType.DEBUG_REQUEST, notebookSession.sessionId, content)
    val reply = CompletableFuture<JsonNode>()
    replies[message.header.messageId] = reply
    JupyterRemoteDebugLog.LOG.debug("-> $content")
    notebookSession.kernelClient.sendMessage(message, null)
    // Blocks for up to 30 seconds; if no reply comes in time, get throws a TimeoutException to the
    // caller.
    val response = reply.get(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    JupyterRemoteDebugLog.LOG.debug("<- $response")
    // A reply whose success is not true becomes a PyDebuggerException with the command and the
    // adapter's message, or the whole reply when it has no message.
    if (response["success"]?.asBoolean() != true) throw PyDebuggerException("$command: ${response["message"]?.asText() ?: response}")
    // A reply without a body yields an empty object, so callers can still index into the result.
    return response["body"] ?: jackson.createObjectNode()
  }

  fun initialRun() {
    request("initialize") {
      put("clientID", "jupyter-notebooks")
      put("adapterID", "python")
      put("pathFormat", "path")
      // Lines start at 1 on the wire, which is why cell lines are shifted by one when sent and
      // when read back.
      put("linesStartAt1", true)
      put("columnsStartAt1", true)
    }
    request("attach")
    // dumpCell hands the cell's code to the kernel and returns the path the debugger knows it by;
    // once this is set, synchronizeBreakpoints and cell frame mapping take effect.
    cellSourcePath = request("dumpCell") { put("code", debugProcess.cellCode) }["sourcePath"].asText()
    // Breakpoints go out before configurationDone, so they are in place when the debugger starts
    // running.
    synchronizeBreakpoints()
    request("configurationDone")
  }

  fun synchronizeBreakpoints() {
    // Does nothing until attached; initialRun calls this again once the path is known.
    val path = cellSourcePath ?: return
    request("setBreakpoints") {
      putObject("source").put("path", path)
      val breakpoints = putArray("breakpoints")
      registeredBreakpoints.keys.sorted().forEach { breakpoints.addObject().put("line", it + 1) }
    }
  }

  val threads: Collection<PyThreadInfo>
    get() = request("threads")["threads"].map { PyThreadInfo(it["id"].asText(), it["name"].asText(), null, -1) }

  /** Frames of the cell get (notebook path, notebook line) positions, others (kernel path, 0-based line). */
  private fun stackFrames(threadId: String): List<PyStackFrameInfo> =
    request("stackTrace") { put("threadId", threadId.toInt()) }["stackFrames"].map { frame ->
      val path = frame["source"]?.get("path")?.asText()
      // Converts the reply's 1-based line to 0-based.
      val line = frame["line"].asInt() - 1
      val position = if (path == cellSourcePath) PySourcePosition(debugProcess.cellVirtualFile.path, debugProcess.cellPosition.start.line + line)
      else path?.let { PySourcePosition(it, line) }
      PyStackFrameInfo(threadId, frame["id"].asText(), frame["name"].asText(), position)
    }

  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val result = request("evaluate") {
      put("expression", expression)
      put("frameId", frameId)
      put("context", "repl")
    }
    // A missing variablesReference counts as 0, meaning no children; the parent reference is 0
    // because an evaluated result sits in no container.
    return JupyterRemotePyDebugValue(expression, result["type"]?.asText(), result["result"].asText(), result["variablesReference"]?.asInt() ?: 0, 0, debugProcess)
  }

  fun loadFrame(frameId: Int): XValueChildrenList {
    // The first scope holds the frame's locals.
    val scope = request("scopes") { put("frameId", frameId) }["scopes"].firstOrNull() ?: return XValueChildrenList.EMPTY
    return variables(scope["variablesReference"].asInt())
  }

  fun loadVariable(variable: PyDebugValue): XValueChildrenList =
    (variable as? JupyterRemotePyDebugValue)?.variablesReference?.takeIf { it > 0 }?.let { variables(it) } ?: XValueChildrenList.EMPTY

  private fun variables(reference: Int): XValueChildrenList {
    val list = XValueChildrenList()
    for (variable in request("variables") { put("variablesReference", reference) }["variables"]) {
      val name = variable["name"].asText()
      // Each child records reference as its parent, which setVariable later sends back as the
      // container.
      list.add(name, JupyterRemotePyDebugValue(name, variable["type"]?.asText(), variable["value"].asText(),
                                               variable["variablesReference"]?.asInt() ?: 0, reference, debugProcess))
    }
    return list
  }

  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    request("setVariable") {
      put("variablesReference", variable.parentReference)
      put("name", variable.name)
      put("value", expression)
    }
  }

  fun resume(threadId: Int) {
    request("continue") { put("threadId", threadId) }
  }

  fun stepOver(threadId: Int) {
    request("next") { put("threadId", threadId) }
  }

  @Suppress("UNUSED_PARAMETER")
  fun stepInto(threadId: Int, frameId: Int) {
    // The frame id is not sent; stepIn works on the whole thread.
    request("stepIn") { put("threadId", threadId) }
  }

  /** Detaches from the kernel's debugger, which lets a stopped cell run on. */
  fun handleStop() {
    try {
      // Disconnect is sent only when attached. Both flags are false, so the kernel keeps running
      // and a stopped cell continues.
      if (cellSourcePath != null) request("disconnect") {
        put("restart", false)
        put("terminateDebuggee", false)
      }
    }
    catch (e: Exception) {
      // A failed detach is logged rather than thrown, so the cleanup below still runs.
      JupyterRemoteDebugLog.LOG.warn("Failed to detach from the kernel's debugger", e)
    }
    finally {
      // Runs whatever happened above. Afterwards, breakpoint syncs do nothing and no further
      // kernel messages are handled.
      cellSourcePath = null
      Disposer.dispose(listening)
    }
  }

  private companion object {
    const val REPLY_TIMEOUT_SECONDS = 30L
  }
}
