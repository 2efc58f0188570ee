/*
 * Asks the user for a Jupyter server password or token in a modal dialog. Each request passes
 * through a ConcurrentRequestJoiner keyed by the project and location pair. The result is the
 * entered secret plus a remember flag, or null when the dialog is cancelled.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.layout.panel
import javax.swing.JComponent
import javax.swing.JPasswordField
import org.jetbrains.plugins.notebooks.jupyter.ConcurrentRequestJoiner
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

class UIJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {

  /**
   * The value type matches notebookLoginDialog's result, so the joiner's output is returned
   * unchanged.
   */
  private val concurrentRequestJoiner = ConcurrentRequestJoiner<Pair<Project?, JupyterConnectionParameters.Location>, Pair<OneTimeString, Boolean>>()

  override suspend fun notebookLoginDialog(project: Project?, location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? =
    concurrentRequestJoiner(project to location) {
      val dialog = Dialog(project, location)
      dialog.pack()

      // showAndGet blocks until the dialog closes and returns true only on OK.
      if (dialog.showAndGet()) dialog.passwordOrToken to dialog.rememberPasswordOrToken
      else null
    }

  private class Dialog(project: Project?, private val location: JupyterConnectionParameters.Location) : DialogWrapper(project) {
    private val passwordField = JPasswordField(30)

    /**
     * Starts at the PasswordSafe default and keeps it when the checkbox is not shown.
     */
    var rememberPasswordOrToken = PasswordSafe.instance.isRememberPasswordByDefault
      private set

    /**
     * Reads the field on each access, copying its char array into a new String.
     */
    val passwordOrToken: OneTimeString get() = OneTimeString(String(passwordField.password))

    init {
      title = JupyterBundle.message("Jupyter.login.dialog.title")
      // DialogWrapper.init builds the panel through createCenterPanel, which reads location and
      // passwordField. That is why this call comes after those properties are initialized and the
      // title is set.
      init()
    }

    override fun createCenterPanel(): JComponent = panel {
      row {
        label(JupyterBundle.message("Jupyter.login.dialog.description", location.uri.toASCIIString()))
      }
      row(JupyterBundle.message("Jupyter.login.dialog.password.or.token")) {
        passwordField().focused()
      }
      // With memory-only storage the checkbox is omitted, so the flag stays at its default.
      if (!PasswordSafe.instance.isMemoryOnly) {
        row("") {
          checkBox(JupyterBundle.message("Jupyter.login.dialog.remember"), rememberPasswordOrToken) { _, component ->
            rememberPasswordOrToken = component.isSelected
          }
        }
      }
    }
  }
}
