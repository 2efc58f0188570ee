package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession

interface JupyterKernelExtensionProvider : Disposable {

  /**
   * Returns an extension if it is already running or running extension could be obtained.
   * @return extension instance or `null` if none could be obtained.
   */
  suspend fun provide(session: JupyterNotebookSession, notebookPath: String): JupyterKernelExtension?

  companion object {
    // Looks up the project-level service; @JvmStatic lets Java call getInstance directly on the
    // interface.
    @JvmStatic
    fun getInstance(project: Project): JupyterKernelExtensionProvider = project.service<JupyterKernelExtensionProvider>()
  }
}
