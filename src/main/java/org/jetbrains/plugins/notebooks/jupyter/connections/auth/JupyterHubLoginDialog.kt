/*
 * Modal dialog that asks for a JupyterHub username and token for the given server URI. The
 * username is prefilled from the auth handler, or from the system user name when the handler has
 * none. The panel links to the hub's token page, adds an error row when the previous attempt
 * failed, and offers a remember checkbox unless the password store keeps secrets only in memory.
 * Callers read dialogResult afterwards to get both fields and the remember flag.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import java.awt.Desktop
import java.net.URI
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle

/**
 * Small dialog to ask user for username and token to log in JupyterHub.
 */
internal class JupyterHubLoginDialog(
  project: Project?,
  private val uri: URI,
  private val authHandler: JupyterHubAuthHandler?,
  private val wasWrongUsernameOrToken: Boolean
) : DialogWrapper(project) {

  private val userField = JBTextField().apply {
    val savedUsername = authHandler?.username
    if (savedUsername != null) {
      text = savedUsername
    }
    else {
      // Preselect the system user name so it can be overwritten by typing
      text = System.getProperty("user.name")
      selectAll()
    }
  }

  private val tokenField = JBTextField()

  /**
   * Starts at the password store's default, follows the checkbox, and is written back as that
   * default in doOKAction.
   */
  var rememberToken = PasswordSafe.instance.isRememberPasswordByDefault
    private set

  init {
    title = JupyterBundle.message("Jupyter.hub.login.dialog.title")
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        label(JupyterBundle.message("Jupyter.hub.login.dialog.description", uri.toASCIIString()))
      }
      row {
        component(
          ActionLink(JupyterBundle.message("Jupyter.hub.login.dialog.description.token.page.link")) {
            Desktop.getDesktop().browse(uri.resolve("/hub/token"))
          }
        )
      }

      row {
      }

      row(JupyterBundle.message("Jupyter.hub.login.dialog.username")) {
        userField().focused()
      }

      row(JupyterBundle.message("Jupyter.hub.login.dialog.token")) {
        tokenField()
      }

      val error =
        if (wasWrongUsernameOrToken) JupyterBundle.message("Jupyter.hub.login.dialog.wrong.username.or.token") else null
      error?.let { row {
        errorLabel(it)
      } }

      if (!PasswordSafe.instance.isMemoryOnly) {
        row("") {
          checkBox(JupyterBundle.message("Jupyter.hub.login.dialog.remember"), rememberToken) { _, component ->
            rememberToken = component.isSelected
          }
        }
      }
    }
  }

  override fun doOKAction() {
    super.doOKAction()
    // The remember choice becomes the new store default only if the OK action is still enabled
    // after the base OK handling.
    if (okAction.isEnabled) {
      PasswordSafe.instance.isRememberPasswordByDefault = rememberToken
    }
  }

  /**
   * Wraps the token in a OneTimeString; yields null only when either field's text is null.
   */
  val dialogResult: JupyterHubAuthUserInteraction.DialogResult?
    get() {
      return JupyterHubAuthUserInteraction.DialogResult(
        username = userField.text ?: return null,
        token = tokenField.text?.let { OneTimeString(it) } ?: return null,
        rememberToken = rememberToken
      )
    }
}
