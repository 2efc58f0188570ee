/*
 * Provides a kernel extension for a notebook by opening a second Jupyter session with the same
 * kernel spec on the same server, then running a loader cell in it. The loader cell asks the
 * kernel for input, and the callback answers with the base64 zip of the extension sources. The
 * execute reply's status either resumes or fails the suspended call in provide. Only after success
 * is a CommMessenger built over the new session and wrapped in a JupyterKernelExtensionImpl, which
 * is registered for disposal under the provider, itself registered under the parent.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallback
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSessionImpl
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterInputReplyMessageBuilder
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterInputRequestMessage
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private val SEPARATE_LOG = logger<SeparateKernelExtensionProvider>()

/**
 * A [JupyterKernelExtensionProvider] that creates a separate kernel session to work with the kernel extension in a notebook,
 * that is all the requests to the kernel extension are sent from a separate client.
 */
class SeparateKernelExtensionProvider(parent: Disposable, private val scope: CoroutineScope) : JupyterKernelExtensionProvider {
  init {
    // Disposing the parent disposes this provider and, through the registration in provide, every
    // extension it has returned.
    Disposer.register(parent, this)
  }

  override suspend fun provide(session: JupyterNotebookSession, notebookPath: String): JupyterKernelExtension {
    // createNewSession and execute are plain non-suspending calls, so this work runs on the
    // application pool dispatcher rather than the caller's.
    return withContext(AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()) {
      val sessionWithKernelExtension = createNewSession(session, notebookPath)

      SEPARATE_LOG.debug("Starting execution of kernel extension initializer in $sessionWithKernelExtension")
      // Suspends until onExecuteReply resumes it; if the caller is cancelled, the wait ends with
      // cancellation and no messenger is created.
      suspendCancellableCoroutine<Unit> { continuation ->
        sessionWithKernelExtension.execute(
          zipExtensionLoaderCellCode(), {}, callbacks = listOf(object : JupyterExecutionCallback by JupyterExecutionCallbackAdapter.INSTANCE {
            // Any input request during the loader cell is answered with the whole sources archive,
            // tagged with the new session's id.
            override fun onInputRequest(message: JupyterInputRequestMessage) {
              SEPARATE_LOG.debug("Sending kernel extension sources to $sessionWithKernelExtension")
              sessionWithKernelExtension.sendMessage(
                JupyterInputReplyMessageBuilder(pythonKernelExtensionSourcesZipBase64(), sessionWithKernelExtension.sessionId).build())
            }

            override fun onExecuteReply(message: JupyterMessage) {
              // A missing or non-text status gives null, which falls to the else branch.
              val status = (message.messageContent["status"] as? TextNode)?.textValue()
              when {
                status == "ok" -> {
                  SEPARATE_LOG.debug("Completed execution of the kernel extension initializer in $sessionWithKernelExtension")
                  continuation.resume(Unit)
                }
                status == "error" -> {
                  // Traceback entries are joined line by line, and non-text entries use toString;
                  // without a traceback array, the whole content is logged.
                  val traceback = (message.messageContent["traceback"] as? ArrayNode)?.joinToString(separator = "\n") {
                    (it as? TextNode)?.textValue() ?: it.toString()
                  } ?: message.messageContent.toString()
                  SEPARATE_LOG.error("Failed to initialize the kernel extension in $sessionWithKernelExtension\n$traceback")
                  // The extension cannot work without its initializer, so the failure propagates
                  // out of provide.
                  continuation.resumeWithException(IllegalStateException("Failed to initialize the kernel extension"))
                }
                else -> {
                  SEPARATE_LOG.error("Failed to parse the response while initializing the kernel extension in $sessionWithKernelExtension\n" +
                            "${message.messageContent}")
                  continuation.resumeWithException(IllegalStateException("Failed to parse the response while initializing the kernel " +
                                                                         "extension"))
                }
              }
            }
          }), storeHistory = true)
      }

      // Reached only after an "ok" reply, so the messenger always talks to an initialized
      // kernel-side extension.
      val messenger = CommMessenger.create(this@SeparateKernelExtensionProvider, scope, sessionWithKernelExtension)

      return@withContext JupyterKernelExtensionImpl(scope, messenger).also { Disposer.register(this@SeparateKernelExtensionProvider, it) }
    }
  }

  // Reuses the kernel spec name and the server matched by connection parameters, so the new kernel
  // is the same kind as the notebook's but is a separate process and client.
  private fun createNewSession(session: JupyterNotebookSession, notebookPath: String): JupyterNotebookSessionImpl {
    val kernelSelector = session.kernelSpec.name

    SEPARATE_LOG.debug("Trying to create a new kernel $kernelSelector")
    val sessionData = session.jupyterServer.client.createSession(session.project, kernelSelector, notebookPath)

    return JupyterNotebookSessionImpl(
      session.project,
      null,
      JupyterServers.getInstance().getServer(session.jupyterServer.connectionParameters),
      kernelSelector,
      sessionData.kernelId,
      sessionData.sessionId,
      "",
      { null },
      null)
  }

  // Nothing to release here; children registered with Disposer are disposed along with this
  // provider.
  override fun dispose() {
  }
}

private fun zipExtensionLoaderCellCode(): String {
  // The loader script must be on the classpath; if it is missing, the `!!` throws here.
  val extensionLoaderScript = SeparateKernelExtensionProvider::class.java.classLoader.getResourceAsStream("kernel_extension_initializers/comm.py")!!
  // Appends a call whose argument is a Python boolean: "true".capitalize() gives True, and "false"
  // gives False.
  return extensionLoaderScript.bufferedReader().use { it.readText() } + "\n_jb_extension_install(${isExtensionDebugLogEnabled().toString().capitalize()})"
}
