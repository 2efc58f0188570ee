/*
 * Drives UploadProcess against a fake kernel built from two channels. The process sends FileChunk
 * messages on sender, and the fake answers each one with a FileChunkAck on the process's
 * ackChannel. Data goes in through dataChannel, and closing that channel ends the upload. onFinish
 * then completes, or fails with the error carried by an ack.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UploadProcessTest {
  /**
   * A scope on Dispatchers.Default handed to each UploadProcess, so the process does not run on
   * the thread of the test's runBlocking.
   */
  private val scope = CoroutineScope(Dispatchers.Default)

  /** The kernel's side: acknowledges each chunk it gets, with [errorAt]'s ack carrying an error. */
  private fun CoroutineScope.kernel(sender: Channel<JupyterKernelExtensionMessage>, process: UploadProcess, errorAt: Int = -1,
                                    received: MutableList<FileChunk>) = launch {
    for (message in sender) {
      val chunk = message as FileChunk
      received += chunk
      process.ackChannel.send(FileChunkAck(chunk.handle, chunk.number, if (chunk.number == errorAt) ErrorMessage(20, "Not a directory") else null))
      // Stopping at the final chunk or at the failing one lets kernel.join return; otherwise the
      // loop would wait forever on a sender that is never closed.
      if (chunk.final || chunk.number == errorAt) break
    }
  }

  @Test
  fun `chunks are acknowledged in order and end with an empty final chunk`(): Unit = runBlocking {
    val sender = Channel<JupyterKernelExtensionMessage>(Channel.UNLIMITED)
    val process = UploadProcess(scope, sender, "h", "/remote")
    val received = mutableListOf<FileChunk>()
    val kernel = kernel(sender, process, received = received)
    // Started by hand, once the fake kernel is already listening on sender.
    process.process.start()
    process.dataChannel.send(byteArrayOf(1, 2))
    process.dataChannel.send(byteArrayOf(3))
    process.dataChannel.close()
    withTimeout(10_000) { process.onFinish.await() }
    kernel.join()
    assertEquals(listOf(0, 1, 2), received.map { it.number })
    // Two data chunks of 2 and 1 bytes, then a final chunk with no bytes, sent after the data
    // channel is closed.
    assertEquals(listOf(2, 1, 0), received.map { it.data.size })
    assertEquals(listOf(false, false, true), received.map { it.final })
  }

  @Test
  fun `an ack with an error fails the upload`(): Unit = runBlocking {
    val sender = Channel<JupyterKernelExtensionMessage>(Channel.UNLIMITED)
    val process = UploadProcess(scope, sender, "h", "/remote")
    val kernel = kernel(sender, process, errorAt = 0, received = mutableListOf())
    process.process.start()
    process.dataChannel.send(byteArrayOf(1))
    // The failure carries the ack's error message; the inner runBlocking is needed because
    // assertThrows takes a plain lambda.
    val error = assertThrows<JupyterKernelExtensionUploadError> { runBlocking { withTimeout(10_000) { process.onFinish.await() } } }
    assertEquals("Not a directory", error.message)
    kernel.join()
  }
}
