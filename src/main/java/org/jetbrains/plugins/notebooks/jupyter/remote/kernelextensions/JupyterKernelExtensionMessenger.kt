/*
 * Pairs an outgoing and an incoming channel of extension messages, both tied to a Disposable
 * lifetime.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface JupyterKernelExtensionMessenger : Disposable {

  val sender: SendChannel<JupyterKernelExtensionMessage>
  val receiver: ReceiveChannel<JupyterKernelExtensionMessage>


}
