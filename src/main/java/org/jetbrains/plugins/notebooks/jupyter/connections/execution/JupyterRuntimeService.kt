/*
 * Declares the per-project service that maps notebook files to kernel sessions and runtime
 * settings, plus a message-bus topic announcing session creation and deletion.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Deferred
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpec

interface JupyterRuntimeService {
  interface Listener {
    /**
     * Default empty bodies let a listener implement only the events it cares about.
     */
    fun sessionCreated(session: JupyterNotebookSession) = Unit
    fun sessionDeleted(session: JupyterNotebookSession) = Unit

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic.create("JupyterRuntimeService.Listener", Listener::class.java)
    }
  }

  /**
   * Returns null when the file has no session; only getOrCreateSession, which needs a backed
   * notebook file, creates one.
   */
  fun getSession(file: VirtualFile): JupyterNotebookSession?

  fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession

  fun switchKernel(file: VirtualFile, kernelSpec: JupyterKernelSpec)

  fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings?

  fun clearRuntime(file: VirtualFile): Deferred<Unit>

  companion object {
    // Fails with an error naming the class loader instead of returning null when the project has
    // no implementation.
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService =
      project.getService(JupyterRuntimeService::class.java)
        ?: error("Cannot find service ${JupyterRuntimeService::class.java.name} in $project (classloader=${JupyterRuntimeService::class.java.classLoader})")
  }
}
