/*
 * Streams byte arrays from dataChannel to the kernel as numbered FileChunk messages and waits for
 * a matching FileChunkAck after each one. The process job is lazy, so it runs only once it is
 * started or joined. Closing dataChannel, or sending null into it, ends the stream with an empty
 * final chunk. onFinish then reports success, cancellation or failure.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.diagnostic.trace
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

internal class UploadProcess(scope: CoroutineScope,
                            sender: SendChannel<JupyterKernelExtensionMessage>,
                            val handle: String, val remotePath: String) {
  val dataChannel = Channel<ByteArray?>()
  val onFinish = CompletableDeferred<Unit>()
  /**
   * A capacity of 1 lets one acknowledgement be delivered before doUpload reaches receive.
   */
  val ackChannel = Channel<FileChunkAck>(capacity = 1)
  val process: Job = scope.launch(start = CoroutineStart.LAZY) {
    try {
      doUpload(sender)
      onFinish.complete(Unit)
    }
    catch (e: CancellationException) {
      // Cancellation is passed to onFinish as cancellation rather than as an exceptional
      // completion.
      onFinish.cancel(e)
    }
    catch (e: Throwable) {
      onFinish.completeExceptionally(e)
    }
  }

  private suspend fun doUpload(sender: SendChannel<JupyterKernelExtensionMessage>) {
    var number = 0
    // Chunks are numbered from 0, and the closing chunk takes the next number; for example, two
    // data arrays go out as chunks 0 and 1, then the closing chunk as 2.
    while (number < Int.MAX_VALUE) {
      val bytes: ByteArray? = try {
        dataChannel.receive()
      }
      catch (closed: ClosedReceiveChannelException) {
        // A channel closed with a cause is logged, but the stream still ends normally.
        closed.nonRecursiveCause?.also {
          LOG.error("Handle me: $it")
        }

        // Use null as the end-of-stream
        null
      }
      val chunk = if (bytes != null) {
        LOG.trace { "Sending ${bytes.size} bytes into the channel." }
        FileChunk(handle, number, bytes, false)
      }
      else {
        LOG.trace { "$dataChannel have been closed. Sending the close message." }
        FileChunk(handle, number, ByteArray(0), true)
      }

      sender.send(chunk)
      LOG.trace { "Awaiting for the acknowledge." }
      // Only one chunk is in flight at a time, because the next one is not sent until this ack
      // arrives.
      val ackModel = ackChannel.receive()
      LOG.assertTrue(ackModel.number == number,
        "File chunk numbers mismatch for handle $handle. Expected acknowledge number $number, got ${ackModel.number}.")

      LOG.trace { "Got acknowledge from the channel opposite to $dataChannel with error: ${ackModel.error}" }
      if (ackModel.error != null) {
        LOG.warn("Got while have been writing into remote path $remotePath: ${ackModel.error}")
        // Cancelling dataChannel makes further sends by the producer fail, and the thrown error
        // completes onFinish exceptionally.
        dataChannel.cancel(CancellationException(ackModel.error.message))
        throw JupyterKernelExtensionUploadError(ackModel.error.message)
      }
      // The loop exits only after the closing chunk has been acknowledged.
      if (bytes == null) {
        break
      }
      number += 1
    }
  }
}
