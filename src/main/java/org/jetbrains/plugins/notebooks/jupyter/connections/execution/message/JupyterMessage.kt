/*
 * Models messages of Jupyter's wire protocol and converts them to and from the kernel websocket's
 * frames. A text frame is one JSON object holding header, parent_header, metadata, content and
 * channel. When a message has binary buffers, toWire and the byte-array fromWire instead use a
 * frame made of a part count, one 4-byte offset per part, then the JSON bytes followed by the
 * buffers. create stamps each outgoing message with a fresh random id and the session, and the
 * copy constructor lets typed subclasses wrap a parsed message.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionStatus
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID

enum class JupyterMessageChannel { SHELL, IOPUB, STDIN, CONTROL }

enum class JupyterMessageType {
  EXECUTE_REQUEST, EXECUTE_REPLY, EXECUTE_INPUT, EXECUTE_RESULT, STREAM, DISPLAY_DATA, ERROR, STATUS, CLEAR_OUTPUT,
  INPUT_REQUEST, INPUT_REPLY, COMM_OPEN, COMM_MSG, COMM_CLOSE, DEBUG_REQUEST, DEBUG_REPLY, DEBUG_EVENT, UNKNOWN;

  /**
   * Wire names are the enum names in lower case, e.g. EXECUTE_REQUEST is "execute_request";
   * fromWireName maps any other name, or null, to UNKNOWN.
   */
  val wireName: String get() = name.lowercase()

  companion object {
    fun fromWireName(name: String?): JupyterMessageType = entries.firstOrNull { it.wireName == name } ?: UNKNOWN
  }
}

class JupyterMessageHeader(val messageId: String, val session: String, val messageType: JupyterMessageType, val json: JsonNode)

/**
 * One message of Jupyter's wire protocol as the server's kernel websocket carries it.
 */
open class JupyterMessage(
  val channel: JupyterMessageChannel,
  val header: JupyterMessageHeader,
  val parentHeader: JupyterMessageHeader?,
  val metadata: JsonNode,
  val messageContent: JsonNode,
  val buffers: List<ByteArray>,
) {
  /**
   * Shares the other message's header, JSON nodes and buffer list rather than copying them, so a
   * typed view reads the same data.
   */
  constructor(message: JupyterMessage) :
    this(message.channel, message.header, message.parentHeader, message.metadata, message.messageContent, message.buffers)

  /** The reply's "status" ("ok", "error", "aborted"). */
  val executionStatus: JupyterExecutionStatus
    get() = messageContent["status"]?.asText().let { status ->
      JupyterExecutionStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) } ?: JupyterExecutionStatus.ERROR
    }

  /**
   * Null when execution_count is absent or not an integer.
   */
  val executionCount: Int?
    get() = messageContent["execution_count"]?.takeIf { it.isInt }?.asInt()

  /** JSON text, or the binary frame (offsets, JSON, buffers) when the message carries buffers. */
  internal fun toWire(): Any {
    val json = jackson.createObjectNode()
    json.set<JsonNode>("header", header.json)
    json.set<JsonNode>("parent_header", parentHeader?.json ?: jackson.createObjectNode())
    json.set<JsonNode>("metadata", metadata)
    json.set<JsonNode>("content", messageContent)
    json.put("channel", channel.name.lowercase())
    // Without buffers the message goes out as a JSON string, i.e. a text frame.
    if (buffers.isEmpty()) return jackson.writeValueAsString(json)
    val parts = listOf(jackson.writeValueAsBytes(json)) + buffers
    // The frame holds the count, one offset per part, then the parts; e.g. 50 bytes of JSON and
    // one 10-byte buffer give 2 parts, a 12-byte prefix and 72 bytes in all. ByteBuffer writes
    // big-endian ints by default.
    val frame = ByteBuffer.allocate(4 * (parts.size + 1) + parts.sumOf { it.size })
    frame.putInt(parts.size)
    // Offsets are from the frame's start; in the example above, the ints written are 2, 12 and 62.
    var offset = 4 * (parts.size + 1)
    for (part in parts) {
      frame.putInt(offset)
      offset += part.size
    }
    parts.forEach { frame.put(it) }
    return frame.array()
  }

  companion object {
    internal fun fromWire(json: JsonNode, buffers: List<ByteArray>): JupyterMessage =
      JupyterMessage(
        JupyterMessageChannel.valueOf(json["channel"].asText().uppercase()),
        parseHeader(json["header"])!!,
        parseHeader(json["parent_header"]),
        json["metadata"] ?: jackson.createObjectNode(),
        json["content"] ?: jackson.createObjectNode(),
        buffers,
      )

    internal fun fromWire(frame: ByteArray): JupyterMessage {
      val data = ByteBuffer.wrap(frame)
      val count = data.getInt(0)
      // Appending the frame's size gives the last part an end, so part i spans offsets[i] until
      // offsets[i + 1]; part 0 is the JSON and the rest are buffers.
      val offsets = (0 until count).map { data.getInt(4 * (it + 1)) } + frame.size
      val parts = (0 until count).map { frame.copyOfRange(offsets[it], offsets[it + 1]) }
      return fromWire(jackson.readTree(parts[0]), parts.drop(1))
    }

    private fun parseHeader(json: JsonNode?): JupyterMessageHeader? {
      // A header without msg_id counts as absent; for the message's own header, fromWire's !! then
      // throws.
      val id = json?.get("msg_id")?.asText() ?: return null
      return JupyterMessageHeader(id, json["session"]?.asText() ?: "", JupyterMessageType.fromWireName(json["msg_type"]?.asText()), json)
    }

    /** A new message of this client's session, e.g. an execute_request on the shell channel. */
    internal fun create(channel: JupyterMessageChannel,
                        type: JupyterMessageType,
                        sessionId: String,
                        content: ObjectNode,
                        buffers: List<ByteArray> = emptyList()): JupyterMessage {
      // Each message gets a new random id, which the kernel's replies carry in their
      // parent_header.
      val id = UUID.randomUUID().toString()
      val header = jackson.createObjectNode()
        .put("msg_id", id)
        .put("username", System.getProperty("user.name"))
        .put("session", sessionId)
        .put("date", Instant.now().toString())
        .put("msg_type", type.wireName)
        .put("version", "5.3")
      // The parent header stays null and metadata empty; toWire sends an empty object for the
      // missing parent header.
      return JupyterMessage(channel, JupyterMessageHeader(id, sessionId, type, header), null, jackson.createObjectNode(), content, buffers)
    }
  }
}
