package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.OneTimeString
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.ConcurrentRequestJoiner
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

class UIJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {

  private val concurrentRequestJoiner = ConcurrentRequestJoiner<Pair<Project?, JupyterConnectionParameters.Location>, Pair<OneTimeString, Boolean>>()

  override suspend fun notebookLoginDialog(project: Project?, location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? =
    concurrentRequestJoiner(project to location) {
      val dialog = Dialog(project, location)
      dialog.pack()

      // Cancelling yields null rather than an empty password.
      if (dialog.showAndGet()) return@concurrentRequestJoiner dialog.passwordOrToken to dialog.rememberPasswordOrToken
      else return@concurrentRequestJoiner null
    }
}
