/*
 * Checks both directions of the kernel extension's comm protocol. Incoming messages are built as
 * IOPUB comm_msg messages whose content holds the given JSON under data and any binary parts as
 * buffers; toModel then picks the reply class from data.model_name and reads its fields from
 * data.args. Outgoing models fill a JupyterCommMessageBuilder, whose content and buffers the tests
 * read back. No state is shared between tests.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.fasterxml.jackson.databind.node.ObjectNode
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessageBuilder
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageChannel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageHeader
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessageType
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JupyterKernelExtensionMessageTest {
  /**
   * Only content.data and the buffers vary here; the ids, the empty metadata and the null parent
   * header are fixed, because the tests only look at how model_name, args and buffers are decoded.
   */
  private fun incoming(data: String, buffers: List<ByteArray> = emptyList()): JupyterCommMessage {
    val content = jackson.createObjectNode().put("comm_id", "c")
    content.set<ObjectNode>("data", jackson.readTree(data))
    val header = JupyterMessageHeader("m", "s", JupyterMessageType.COMM_MSG, jackson.createObjectNode())
    return JupyterCommMessage(JupyterMessage(JupyterMessageChannel.IOPUB, header, null, jackson.createObjectNode(), content, buffers))
  }

  private fun outgoing(message: JupyterKernelExtensionMessage): JupyterCommMessageBuilder =
    JupyterCommMessageBuilder("s", jackson.createObjectNode(), "c").also { message.fillCommMessage(it) }

  @Test
  fun `replies decode by model name`() {
    val reply = incoming("""{"model_name": "UploadFileReply", "args": {"handle": "7", "error": null}}""").toModel() as UploadFileReply
    assertEquals("7", reply.handle)
    assertNull(reply.error)

    val ack = incoming("""{"model_name": "FileChunkAck", "args": {"handle": "7", "number": 2, "error": {"code": 20, "message": "no"}}}""")
      .toModel() as FileChunkAck
    assertEquals(2, ack.number)
    assertEquals(ErrorMessage(20, "no"), ack.error)

    // A chunk's bytes come from the message's buffers, not from args, so the two-byte buffer
    // becomes chunk.data.
    val chunk = incoming("""{"model_name": "FileChunk", "args": {"handle": "7", "number": 0, "final": true}}""", listOf(byteArrayOf(1, 2)))
      .toModel() as FileChunk
    assertArrayEquals(byteArrayOf(1, 2), chunk.data)
    assertTrue(chunk.final)

    assertEquals(ErrorMessage(3, "bad"), incoming("""{"model_name": "Error", "args": {"code": 3, "message": "bad"}}""").toModel())
  }

  @Test
  fun `an unknown model name fails`() {
    // A model name with no matching class throws IllegalStateException rather than returning null.
    assertThrows<IllegalStateException> { incoming("""{"model_name": "Nonsense", "args": {}}""").toModel() }
  }

  @Test
  fun `requests encode their args and model name`() {
    val request = outgoing(UploadFileRequest("1", "/tmp/x", true)).content["data"]
    assertEquals("UploadFileRequest", request["model_name"].asText())
    assertEquals("/tmp/x", request["args"]["path"].asText())
    assertTrue(request["args"]["untargz"].asBoolean())

    // The chunk's number goes into args, while its bytes travel as the one and only buffer of the
    // builder.
    val builder = outgoing(FileChunk("1", 4, byteArrayOf(9), false))
    assertEquals(4, builder.content["data"]["args"]["number"].asInt())
    assertArrayEquals(byteArrayOf(9), builder.buffers.single())

    val ack = outgoing(FileChunkAck("1", 0, ErrorMessage(1, "e"))).content["data"]
    assertEquals("e", ack["args"]["error"]["message"].asText())

    // Replies can be decoded but not encoded: filling a builder from UploadFileReply throws
    // UnsupportedOperationException.
    assertThrows<UnsupportedOperationException> { outgoing(UploadFileReply("1", null)) }
  }
}
