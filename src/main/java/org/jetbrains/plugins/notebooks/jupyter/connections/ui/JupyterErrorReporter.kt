/*
 * Reports a failure both to the log and as an error notification in the "Jupyter" group of the
 * given project. A throwable without a message is shown by its toString.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

object JupyterErrorReporter {
  private val LOG = logger<JupyterErrorReporter>()

  /** Logs [e] and shows its message to the user. */
  fun displayAndLogError(project: Project, e: Throwable) {
    LOG.warn(e)
    Notification("Jupyter", "Jupyter", e.message ?: e.toString(), NotificationType.ERROR).notify(project)
  }
}
