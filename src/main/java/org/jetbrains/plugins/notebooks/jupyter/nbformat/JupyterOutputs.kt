/*
 * Models a cell's outputs in nbformat's JSON shape and builds them from kernel messages. Each
 * output is a JupyterOutputBase, a Jackson object node holding the output's own fields, and its
 * type is read back from its "output_type" field. Each of the four wrapper classes holds one such
 * node. Their fromMessage factories call JupyterOutputBase.create, which puts the lowercase type
 * name first and then runs a fill block that copies fields from the message content. The stream
 * and error wrappers read their multiline fields through lines, which accepts both the array form
 * and the single-string form.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import java.util.Locale

interface JupyterOutputs {
  val json: ArrayNode
  var outputs: List<JupyterOutput>
  fun update(message: JupyterMessage)
}

enum class JupyterOutputType { STREAM, EXECUTE_RESULT, DISPLAY_DATA, ERROR }

interface JupyterOutput {
  val json: JupyterOutputBase
  val outputType: JupyterOutputType get() = json.outputType
}

/**
 * One stored output: the nbformat JSON object itself, so the cell's outputs array holds these nodes.
 * [JupyterNotebookBase.read] turns the output objects of a file into this class.
 */
class JupyterOutputBase(fields: ObjectNode) : ObjectNode(JsonNodeFactory.instance) {
  init {
    // Jackson's setAll copies the top-level entries of fields into this node; the child nodes are
    // the same objects, not copies.
    setAll<JsonNode>(fields)
  }

  /**
   * "stream" becomes STREAM and "execute_result" becomes EXECUTE_RESULT; a missing "output_type"
   * or a name outside the enum throws.
   */
  val outputType: JupyterOutputType
    get() = JupyterOutputType.valueOf(get("output_type").asText().uppercase(Locale.ROOT))

  companion object {
    // Lowercasing with Locale.ROOT makes the stored value, e.g. "display_data", the same under
    // every default locale; fill runs after "output_type" is put, so it can see or replace that
    // field.
    fun create(type: JupyterOutputType, fill: ObjectNode.() -> Unit): JupyterOutputBase =
      JupyterOutputBase(JsonNodeFactory.instance.objectNode().put("output_type", type.name.lowercase(Locale.ROOT)).apply(fill))
  }
}

class JupyterStreamOutput(override val json: JupyterOutputBase) : JupyterOutput {
  val text: List<String> get() = lines(json["text"])

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterStreamOutput = JupyterStreamOutput(JupyterOutputBase.create(JupyterOutputType.STREAM) {
      put("name", message.messageContent["name"].asText())
      addMessageContentToArray(message, putArray("text"))
    })
  }
}

class JupyterExecuteResultOutput(override val json: JupyterOutputBase) : JupyterOutput {
  companion object {
    fun fromMessage(message: JupyterMessage): JupyterExecuteResultOutput = JupyterExecuteResultOutput(JupyterOutputBase.create(JupyterOutputType.EXECUTE_RESULT) {
      set<JsonNode>("data", message.messageContent["data"])
      set<JsonNode>("execution_count", message.messageContent["execution_count"])
      // A message without metadata gets an empty object, so the stored output always has a
      // metadata object.
      set<JsonNode>("metadata", message.messageContent["metadata"] ?: objectNode())
    })
  }
}

class JupyterDisplayDataOutput(override val json: JupyterOutputBase) : JupyterOutput {
  companion object {
    fun fromMessage(message: JupyterMessage): JupyterDisplayDataOutput = JupyterDisplayDataOutput(JupyterOutputBase.create(JupyterOutputType.DISPLAY_DATA) {
      set<JsonNode>("data", message.messageContent["data"])
      set<JsonNode>("metadata", message.messageContent["metadata"] ?: objectNode())
    })
  }
}

class JupyterErrorOutput(override val json: JupyterOutputBase) : JupyterOutput {
  val traceback: List<String> get() = lines(json["traceback"])

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterErrorOutput = JupyterErrorOutput(JupyterOutputBase.create(JupyterOutputType.ERROR) {
      put("ename", message.messageContent["ename"].asText())
      put("evalue", message.messageContent["evalue"].asText())
      set<JsonNode>("traceback", message.messageContent["traceback"])
    })
  }
}

/** Appends the message's "text", split into lines that keep their separators, as nbformat stores it. */
internal fun addMessageContentToArray(message: JupyterMessage, array: ArrayNode) {
  // "a\nb" becomes ["a\n", "b"]; the filter drops empty pieces, so an empty text adds no element.
  StringUtil.splitByLinesKeepSeparators(message.messageContent["text"].asText()).filter { it.isNotEmpty() }.forEach { array.add(it) }
}

/** nbformat's multiline string: an array of lines or one string. */
private fun lines(node: JsonNode?): List<String> = when {
  // An absent field reads as no lines; an array gives the text of each element, in order.
  node == null -> emptyList()
  node.isArray -> node.map { it.asText() }
  else -> listOf(node.asText())
}
