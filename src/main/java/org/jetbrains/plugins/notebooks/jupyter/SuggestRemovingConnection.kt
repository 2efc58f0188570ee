/*
 * Clears a failed server's URL and token from every open project's settings, either at once or
 * through a warning notification's action.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.ProjectManager
import java.net.URI
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings

/**
 * Offers to remove the connection to a server that did not answer; with [removeWithoutAsking] it is removed at once.
 */
fun suggestRemovingConnection(connection: JupyterConnectionParameters, removeWithoutAsking: Boolean) {
  // Runs either directly below or when the user clicks the notification action.
  val remove = Runnable {
    for (project in ProjectManager.getInstance().openProjects) {
      val settings = JupyterConnectionParametersSettings.getInstance(project)
      // Compares URI authorities (host and port), so a configured URL with a different path or
      // scheme for the same server still matches.
      if (settings.serverUrl?.let { URI(it).authority } == connection.location.uri.authority) {
        settings.serverUrl = null
        settings.serverToken = null
      }
    }
  }
  if (removeWithoutAsking) {
    remove.run()
    return
  }
  // The expiring action closes the notification once it is clicked; the notification belongs to no
  // project.
  Notification("Jupyter", JupyterRemoteBundle.message("Jupyter.remote.connection.failed.title", connection.location.uri),
               JupyterRemoteBundle.message("Jupyter.remote.connection.failed.content"), NotificationType.WARNING)
    .addAction(NotificationAction.createSimpleExpiring(JupyterRemoteBundle.message("Jupyter.remote.connection.remove"), remove))
    .notify(null)
}
