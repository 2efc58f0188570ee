package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.OneTimeString
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

/**
 * Asks the user for the password or token of a server that refused the connection.
 */
interface JupyterNotebookAuthUserInteraction {
  /** The typed password or token and whether to remember it; null when cancelled. */
  suspend fun notebookLoginDialog(project: Project?, location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>?

  companion object {
    @JvmStatic
    fun getInstance(): JupyterNotebookAuthUserInteraction = service()
  }
}
