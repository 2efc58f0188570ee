/*
 * Typed views over JupyterMessage for the kinds that need extra fields, plus builders for the two
 * messages the client sends back: comm_msg on the shell channel and input_reply on stdin. Each
 * view wraps a parsed message through the copy constructor and reads its field from the content
 * once, at construction.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jetbrains.plugins.notebooks.jackson

class JupyterStatusMessage(message: JupyterMessage) : JupyterMessage(message) {
  /** The server's "restarting" and "dead" (the kernel process died) are both ERROR. */
  enum class JupyterExecutionState { STARTING, BUSY, IDLE, ERROR }

  /**
   * A missing state, or one that matches none of the four names, becomes ERROR.
   */
  val executionState: JupyterExecutionState =
    JupyterExecutionState.entries.firstOrNull { it.name.equals(messageContent["execution_state"]?.asText(), ignoreCase = true) }
    ?: JupyterExecutionState.ERROR
}

class JupyterClearOutputMessage(message: JupyterMessage) : JupyterMessage(message) {
  /**
   * A missing "wait" counts as false.
   */
  val wait: Boolean = messageContent["wait"]?.asBoolean() ?: false
}

class JupyterInputRequestMessage(message: JupyterMessage) : JupyterMessage(message)

class JupyterCommMessage(message: JupyterMessage) : JupyterMessage(message) {
  val commId: String? = messageContent["comm_id"]?.asText()
}

/** A comm_msg to the kernel side of the comm [commId]; its "data" object is there for the caller to fill. */
class JupyterCommMessageBuilder(private val sessionId: String, val content: ObjectNode, commId: String) {
  /**
   * Read at build time, so set it before calling build; each build takes the current list.
   */
  var buffers: List<ByteArray> = emptyList()

  /**
   * Writes into the caller's content object, so any "comm_id" or "data" already there is replaced.
   */
  init {
    content.put("comm_id", commId)
    content.set<JsonNode>("data", jackson.createObjectNode())
  }

  fun build(): JupyterCommMessage =
    JupyterCommMessage(JupyterMessage.create(JupyterMessageChannel.SHELL, JupyterMessageType.COMM_MSG, sessionId, content, buffers))
}

class JupyterInputReplyMessageBuilder(private val value: String, private val sessionId: String) {
  /**
   * Each build makes a new message with a new id and no parent header.
   */
  fun build(): JupyterMessage =
    JupyterMessage.create(JupyterMessageChannel.STDIN, JupyterMessageType.INPUT_REPLY, sessionId,
                          jackson.createObjectNode().put("value", value))
}
