/*
 * Converts between Jupyter comm messages and the kernel-extension message types. toModel reads
 * data.model_name and data.args, plus the first binary buffer for chunks, to build a model.
 * fillCommMessage writes args and model_name back into a builder's data node, with model_name set
 * to the message class's simple name.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessageBuilder

/**
 * Sealed, so the when expressions below must cover every message type.
 */
sealed class JupyterKernelExtensionMessage

fun JupyterCommMessage.toModel(): JupyterKernelExtensionMessage {
  val data = messageContent["data"]
  val args = data["args"]

  // An unknown or missing model_name reaches error(), which throws IllegalStateException.
  return when (data["model_name"]?.asText()) {
    UploadFileReply::class.java.simpleName -> {
      UploadFileReply(
        handle = args["handle"].asText(),
        error = maybeError(args),
      )
    }

    FileChunkAck::class.java.simpleName -> {
      FileChunkAck(
        handle = args["handle"].asText(),
        number = args["number"].asInt(),
        error = maybeError(args),
      )
    }

    FileChunk::class.java.simpleName -> {
      FileChunk(
        handle = args["handle"].asText(),
        number = args["number"].asInt(),
        data = buffers[0],
        final = args["final"].asBoolean(),
      )
    }

    "Error" -> {
      ErrorMessage(
        code = args["code"].asInt(),
        message = args["message"].asText(),
      )
    }

    else -> error("Can't decode message $data")
  }
}

/**
 * Returns null when "error" is absent or isn't an object, for example a JSON null.
 */
private fun maybeError(args: JsonNode): ErrorMessage? = args["error"]?.let { node ->
  if (node is ObjectNode)
    ErrorMessage(
      code = node["code"].asInt(),
      message = node["message"].asText(),
    )
  else null
}

fun JupyterKernelExtensionMessage.fillCommMessage(commMessage: JupyterCommMessageBuilder) {
  // The builder's content must already hold an object under "data", or this cast throws.
  val dataNode = commMessage.content["data"].let { it as ObjectNode }

  val args = jackson.createObjectNode()

  when (this) {
    is UploadFileRequest -> {
      args.put("handle", handle)
      args.put("path", path)
      args.put("untargz", untargz)
    }

    is UploadFileReply -> {
      // Upload replies are only decoded, never encoded.
      throw UnsupportedOperationException("Serializing $this")
    }

    is FileChunk -> {
      args.put("handle", handle)
      args.put("number", number)
      args.put("final", final)
      commMessage.buffers = listOf(data)
    }

    is FileChunkAck -> {
      args.put("handle", handle)
      args.put("number", number)
      // Jackson stores a null value as a JSON null, which maybeError decodes back to null.
      args.set<ObjectNode>("error", error?.let {
        val node = jackson.createObjectNode()
        node.put("code", it.code)
        node.put("message", it.message)
        node
      })
    }

    is ErrorMessage -> {
      args.put("code", code)
      args.put("message", message)
    }
  }
  dataNode.set<ObjectNode>("args", args)
  // toModel matches on this name, so renaming a message class changes what is sent.
  dataNode.put("model_name", this::class.java.simpleName)
}
