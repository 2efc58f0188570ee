/*
 * Connects to one kernel through its own websocket channel and routes the kernel's messages. send
 * registers the given callbacks under the request's message id and sets each callback's
 * finalizeCallback to unregister it. The Listener assembles incoming frames and queues them on a
 * single daemon thread. There, dispatch feeds the message listeners, records the status, hands
 * comm traffic to comm handlers and the rest to callbacks found by the parent id. A parentless
 * error status or a lost connection marks the kernel terminated, after which sends throw
 * JupyterKernelTerminatedException and pending callbacks expire.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterKernelTerminatedException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterInputRequestMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageChannel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageType
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage.JupyterExecutionState
import java.io.ByteArrayOutputStream
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

private val LOG = logger<JupyterKernelClient>()

/**
 * Talks to one kernel over the server's websocket: sends requests and hands the kernel's answers to the callbacks
 * registered for the request they answer.
 */
class JupyterKernelClient internal constructor(private val server: JupyterServer, val kernelId: String, private val sessionId: String) {
  /** The kernel's last status; ERROR once it died. */
  @Volatile
  var executionState: JupyterExecutionState? = null
    private set

  // Volatile because callers' threads read it while the dispatcher and close write it.
  @Volatile
  private var terminated = false

  // Request id to the callbacks still waiting for its answers. An entry goes away when its last
  // callback finalizes or when the kernel dies.
  private val callbacksByRequest = ConcurrentHashMap<String, MutableList<JupyterExecutionCallback>>()
  private val commHandlers = ConcurrentHashMap<String, (JupyterCommMessage) -> Unit>()
  // Copy-on-write so Disposer can remove a listener while dispatch iterates over them.
  private val messageListeners = CopyOnWriteArrayList<(JupyterMessage) -> Unit>()

  // Messages are handled off the websocket's thread, in arrival order.
  private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "Jupyter kernel $kernelId").apply { isDaemon = true } }

  // Its own channel session: another client on the same kernel keeps its websocket.
  private val webSocket: WebSocket = server.client.openKernelChannels(kernelId, UUID.randomUUID().toString(), Listener())

  /** Sends an execute_request; [onMessageId] gets its id before the kernel can answer. */
  internal fun execute(code: String, callbacks: List<JupyterExecutionCallback>, silent: Boolean, storeHistory: Boolean, onMessageId: (String) -> Unit) {
    checkAlive()
    val content = jackson.createObjectNode()
      .put("code", code)
      .put("silent", silent)
      .put("store_history", storeHistory)
      .put("allow_stdin", true)
      .put("stop_on_error", true)
    content.putObject("user_expressions")
    val message = JupyterMessage.create(JupyterMessageChannel.SHELL, JupyterMessageType.EXECUTE_REQUEST, sessionId, content)
    // The id is handed out before sending, so the caller records it before any reply can reach
    // dispatch on the other thread.
    onMessageId(message.header.messageId)
    send(message, callbacks)
  }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    send(message, listOfNotNull(callback))
  }

  /** Opens a comm with the kernel's comm target [targetName]; the kernel's comm messages go to [handler]. Returns the comm id. */
  fun openComm(targetName: String, handler: (JupyterCommMessage) -> Unit): String {
    val commId = UUID.randomUUID().toString()
    // The handler is registered before comm_open goes out, so an immediate reply from the kernel
    // already finds it.
    commHandlers[commId] = handler
    val content = jackson.createObjectNode().put("comm_id", commId).put("target_name", targetName)
    content.putObject("data")
    send(JupyterMessage.create(JupyterMessageChannel.SHELL, JupyterMessageType.COMM_OPEN, sessionId, content), emptyList())
    return commId
  }

  /** [listener] gets every message from the kernel, before the requests' callbacks, until [parent] is disposed. */
  fun addMessageListener(listener: (JupyterMessage) -> Unit, parent: Disposable) {
    messageListeners.add(listener)
    Disposer.register(parent) { messageListeners.remove(listener) }
  }

  fun interrupt() {
    server.client.interruptKernel(kernelId)
  }

  private fun checkAlive() {
    if (terminated) throw JupyterKernelTerminatedException("Kernel $kernelId is not running")
  }

  private fun send(message: JupyterMessage, callbacks: List<JupyterExecutionCallback>) {
    checkAlive()
    val messageId = message.header.messageId
    if (callbacks.isNotEmpty()) {
      // Each request gets its own copy-on-write list, so finalizing can remove from it while
      // dispatch iterates. With two callbacks, the first finalize leaves the entry, and the second
      // removes it from callbacksByRequest.
      val registered = CopyOnWriteArrayList(callbacks)
      callbacksByRequest[messageId] = registered
      for (callback in callbacks) {
        // Overwrites whatever finalizeCallback the callback held before.
        callback.finalizeCallback = {
          registered.remove(callback)
          if (registered.isEmpty()) callbacksByRequest.remove(messageId)
        }
      }
    }
    val wire = message.toWire()
    // Sends are serialized and joined because a java.net.http WebSocket allows only one
    // outstanding send. toWire yields either a String or a ByteArray, which picks the frame type.
    synchronized(webSocket) {
      if (wire is String) webSocket.sendText(wire, true).join() else webSocket.sendBinary(ByteBuffer.wrap(wire as ByteArray), true).join()
    }
  }

  internal fun close() {
    // Set before closing, so the onClose that follows is not treated as a lost connection.
    terminated = true
    webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "")
    // shutdown still runs the messages already queued, then stops the thread.
    dispatcher.shutdown()
  }

  private fun dispatch(message: JupyterMessage) {
    // Listeners see every message, including the status that triggers kernelDied and comm messages
    // a handler consumes.
    messageListeners.forEach { it(message) }
    val type = message.header.messageType
    if (type == JupyterMessageType.STATUS) {
      val status = JupyterStatusMessage(message)
      executionState = status.executionState
      // The server's own "restarting"/"dead" (no parent): the kernel process died and its state is gone.
      if (status.executionState == JupyterExecutionState.ERROR && message.parentHeader == null) {
        kernelDied(status)
        return
      }
    }
    // A comm message with a registered handler stops here. Unknown comm ids fall through to
    // request callbacks.
    if (type == JupyterMessageType.COMM_MSG || type == JupyterMessageType.COMM_CLOSE) {
      val comm = JupyterCommMessage(message)
      commHandlers[comm.commId]?.let {
        it(comm)
        return
      }
    }
    // Messages without a parent, or whose request has no callbacks left, are dropped.
    val callbacks = message.parentHeader?.let { callbacksByRequest[it.messageId] } ?: return
    for (callback in callbacks) {
      // A callback limited to a channel hears only that channel, so a SHELL callback gets
      // execute_reply but no iopub stream output.
      if (callback.channel != null && callback.channel != message.channel) continue
      when (type) {
        JupyterMessageType.STREAM, JupyterMessageType.EXECUTE_RESULT, JupyterMessageType.ERROR -> callback.onUpdateOutput(message)
        JupyterMessageType.DISPLAY_DATA -> callback.onDisplayData(message)
        JupyterMessageType.CLEAR_OUTPUT -> callback.onClearOutput(message)
        JupyterMessageType.STATUS -> callback.onStatus(JupyterStatusMessage(message))
        JupyterMessageType.EXECUTE_REPLY -> callback.onExecuteReply(message)
        JupyterMessageType.INPUT_REQUEST -> callback.onInputRequest(JupyterInputRequestMessage(message))
        else -> {}
      }
    }
  }

  /** Pending requests end with the ERROR status and expire; later sends throw [JupyterKernelTerminatedException]. */
  private fun kernelDied(status: JupyterStatusMessage) {
    LOG.warn("Kernel $kernelId on $server died")
    terminated = true
    executionState = JupyterExecutionState.ERROR
    // Collected and the map cleared before notifying. Only callbacks that hear iopub or all
    // channels get the status, but every pending callback expires.
    val pending = callbacksByRequest.values.flatten()
    callbacksByRequest.clear()
    for (callback in pending) {
      if (callback.channel == null || callback.channel == JupyterMessageChannel.IOPUB) callback.onStatus(status)
      callback.expire()
    }
  }

  // A locally built parentless iopub status with execution_state "dead", used when the connection
  // drops without a status from the server.
  private fun deadStatus(): JupyterStatusMessage =
    JupyterStatusMessage(JupyterMessage.create(JupyterMessageChannel.IOPUB, JupyterMessageType.STATUS, sessionId,
                                               jackson.createObjectNode().put("execution_state", "dead")))

  private inner class Listener : WebSocket.Listener {
    // Fragment buffers for one message at a time. The websocket delivers the next frame only after
    // request(1), so calls never overlap.
    private val text = StringBuilder()
    private val binary = ByteArrayOutputStream()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      text.append(data)
      if (last) {
        // The last fragment completes the JSON text, which is parsed and the buffer emptied for
        // the next message.
        val message = JupyterMessage.fromWire(jackson.readTree(text.toString()), emptyList())
        text.setLength(0)
        handle(message)
      }
      // Without request(1) the websocket delivers no further frames.
      webSocket.request(1)
      return null
    }

    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
      // The remaining bytes are copied out, since the buffer may be reused once this call returns.
      binary.write(ByteArray(data.remaining()).also { data.get(it) })
      if (last) {
        val message = JupyterMessage.fromWire(binary.toByteArray())
        binary.reset()
        handle(message)
      }
      webSocket.request(1)
      return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
      connectionLost("closed: $statusCode $reason")
      return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
      connectionLost(error.toString())
    }

    private fun handle(message: JupyterMessage) {
      // Parsing stays on the websocket thread, while dispatch runs on the single dispatcher thread
      // in arrival order. Errors are logged per message, so one bad message does not stop the ones
      // after it.
      dispatcher.execute {
        try {
          dispatch(message)
        }
        catch (e: Exception) {
          LOG.error("Failed to handle ${message.header.messageType} from kernel $kernelId", e)
        }
      }
    }

    private fun connectionLost(reason: String) {
      // After close or kernelDied, a dropped connection is not reported again.
      if (terminated) return
      LOG.warn("Connection to kernel $kernelId lost: $reason")
      // Checked again on the dispatcher, because a queued parentless error status may already have
      // run kernelDied. Messages queued earlier still dispatch first.
      dispatcher.execute { if (!terminated) kernelDied(deadStatus()) }
    }
  }
}
