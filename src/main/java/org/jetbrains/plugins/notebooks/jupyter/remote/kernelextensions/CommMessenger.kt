/*
 * Links a Jupyter comm opened under "jetbrains_extension" to two buffered coroutine channels.
 * Incoming comm messages are turned into models by toModel and queued on receiver. Messages
 * written to sender are drained by a coroutine in the given scope; each is filled into a comm
 * message tagged with the session id and commId, then sent through the kernel client. Instances
 * come only from create, which registers disposal with the parent and sets commId before the send
 * loop starts.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterCommMessageBuilder

@Suppress("EXPERIMENTAL_API_USAGE")
internal class CommMessenger private constructor() : JupyterKernelExtensionMessenger {
  /**
   * Buffers up to 256 unread incoming messages; handleMessage fails instead of waiting once the
   * buffer is full.
   */
  private val receiveChannel = Channel<JupyterKernelExtensionMessage>(256)
  override val receiver: ReceiveChannel<JupyterKernelExtensionMessage> = receiveChannel

  private val sendChannel = Channel<JupyterKernelExtensionMessage>(16)
  override val sender: SendChannel<JupyterKernelExtensionMessage> = sendChannel

  /**
   * Assigned in create from openComm; reading it before then throws.
   */
  internal lateinit var commId: String

  override fun dispose() {
  }

  internal fun handleMessage(jupyterMessage: JupyterCommMessage) {
    val kernelExtensionMessage = jupyterMessage.toModel()

    // trySend never suspends, so the comm callback is never blocked; any failed send, such as a
    // full buffer, raises IllegalStateException through error.
    try {
      if (receiveChannel.trySend(kernelExtensionMessage).isSuccess.not()) {
        error("Message queue is overfilled")
      }
    }
    catch (e: ClosedSendChannelException) {
    }
  }

  companion object {
    @JvmStatic
    suspend fun create(parent: Disposable, scope: CoroutineScope, session: JupyterNotebookSession): CommMessenger {
      val messenger = CommMessenger()
      Disposer.register(parent, messenger)

      messenger.commId = session.kernelClient.openComm("jetbrains_extension", messenger::handleMessage)

      // Runs until sendChannel is closed or the scope is cancelled; every message gets a fresh
      // builder whose content starts as an empty JSON object.
      scope.launch {
        for (kernelExtensionMessage in messenger.sendChannel) {
          val builder = JupyterCommMessageBuilder(
            sessionId = session.sessionId,
            content = jackson.createObjectNode(),
            commId = messenger.commId
          )

          kernelExtensionMessage.fillCommMessage(builder)

          val commMessage = builder.build()
          session.kernelClient.sendMessage(commMessage, null)
        }
      }

      return messenger
    }
  }
}
