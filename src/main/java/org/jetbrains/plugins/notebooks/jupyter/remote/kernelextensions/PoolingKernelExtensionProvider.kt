/*
 * Caches extensions so each server URI gets one provisioning attempt. The first call for a URI
 * starts the underlying provider in the shared scope, and later calls await that same Deferred,
 * including a cached null or failure.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession

class PoolingKernelExtensionProvider(
  parent: Disposable,
  private val scope: CoroutineScope,
  private val underlyingProvider: JupyterKernelExtensionProvider,
) : JupyterKernelExtensionProvider {

  init {
    Disposer.register(parent, this)
  }

  private data class PoolKey(
    val uri: URI,
  )

  private val kernelExtensionPool = Collections.synchronizedMap(
    mutableMapOf<PoolKey, Deferred<JupyterKernelExtension?>>()
  )

  override suspend fun provide(session: JupyterNotebookSession, notebookPath: String): JupyterKernelExtension? {
    val key = PoolKey(uri = session.jupyterServer.connectionParameters.location.uri)
    /**
     * The synchronized map locks computeIfAbsent, so concurrent callers share one job. Later
     * callers' session and notebookPath are ignored.
     */
    return kernelExtensionPool.computeIfAbsent(key) {
      scope.async {
        underlyingProvider.provide(session = session, notebookPath = notebookPath)
      }
    }.await()
  }

  /**
   * Pooled jobs belong to the injected scope, which its owner cancels.
   */
  override fun dispose() {}
}
