/*
 * Keeps a notebook cell's outputs as one Jackson array node and folds kernel messages into it.
 * Reading `outputs` rebuilds a typed list each time by wrapping every `JupyterOutputBase` element
 * according to its output type, while assigning it replaces the whole array. `update` sends stream
 * messages to a merge step and turns other messages into new outputs through `fromMessage`,
 * skipping types it does not map. The companion `update` makes a new container when the caller has
 * none.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterOutputType.*

class JupyterOutputsBase(override val json: ArrayNode = jackson.createArrayNode()) : JupyterOutputs {

  override var outputs: List<JupyterOutput>
    get() = json.asSequence().filterIsInstance<JupyterOutputBase>().map(Companion::fromOutput).toList()
    set(value) {
      // Clearing first makes assignment replace the stored outputs rather than append to them.
      json.removeAll()
      value.forEach { json.add(it.json) }
    }

  override fun update(message: JupyterMessage) {
    // Messages other than STREAM become a new array entry; types for which `fromMessage` returns
    // null leave the array unchanged.
    when (message.header.messageType) {
      JupyterMessageType.STREAM -> updateStreamOutput(message)
      else -> fromMessage(message)?.json?.let { json.add(it) }
    }
  }

  // Text for the same stream as the last output is appended to it instead of creating a new output.
  private fun updateStreamOutput(message: JupyterMessage) {
    val stream = message.messageContent["name"].asText()
    // `outputs` is rebuilt on every read, so this looks only at the current last entry; an empty
    // array gives null and falls through to a new stream output.
    outputs.lastOrNull()?.let {
      if (it.outputType == STREAM && it.json["name"].asText() == stream) {
        // The text array is changed in place, so the appended text lands in this container's json
        // without re-adding the output.
        val node = it.json["text"] as ArrayNode
        addMessageContentToArray(message, node)
        // Returning here keeps the merged text from also being added as a separate output.
        return
      }
    }
    json.add(JupyterStreamOutput.fromMessage(message).json)
  }

  companion object {
    fun update(outputs: JupyterOutputs?, message: JupyterMessage): JupyterOutputs {
      // A null input gets a fresh empty container, so the first message of a cell also yields a
      // usable result.
      val checkedOutputs = outputs ?: JupyterOutputsBase()
      checkedOutputs.update(message)
      return checkedOutputs
    }

    fun fromMessage(message: JupyterMessage): JupyterOutput? {
      return when (message.header.messageType) {
        JupyterMessageType.STREAM -> JupyterStreamOutput.fromMessage(message)
        JupyterMessageType.EXECUTE_RESULT -> JupyterExecuteResultOutput.fromMessage(message)
        JupyterMessageType.DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.ERROR -> JupyterErrorOutput.fromMessage(message)
        else -> null
      }
    }

    /**
     * The `when` covers every output type, so it needs no else branch.
     */
    private fun fromOutput(wrapped: JupyterOutputBase): JupyterOutput {
      return when (wrapped.outputType) {
        STREAM -> JupyterStreamOutput(wrapped)
        EXECUTE_RESULT -> JupyterExecuteResultOutput(wrapped)
        DISPLAY_DATA -> JupyterDisplayDataOutput(wrapped)
        ERROR -> JupyterErrorOutput(wrapped)
      }
    }
  }

}
