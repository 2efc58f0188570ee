/*
 * Serves as the project's extension provider by wrapping a SeparateKernelExtensionProvider in a
 * PoolingKernelExtensionProvider. Both share one IO-dispatched scope and use this object as their
 * Disposable parent. Each provide call is forwarded to the pool.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession

class JupyterKernelExtensionProviderImpl(project: Project) : JupyterKernelExtensionProvider, Disposable {

  private val scope = CoroutineScope(Dispatchers.IO)

  private val delegate =
    PoolingKernelExtensionProvider(
      parent = this,
      scope = scope,
      underlyingProvider = SeparateKernelExtensionProvider(parent = this, scope = scope)
    )

  override suspend fun provide(session: JupyterNotebookSession, notebookPath: String): JupyterKernelExtension? =
    delegate.provide(session, notebookPath)

  override fun dispose() {
    // Cancelling the scope also cancels pooled provide jobs still running.
    scope.cancel()
  }
}
