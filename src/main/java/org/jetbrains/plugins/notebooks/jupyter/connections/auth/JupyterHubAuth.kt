/*
 * Logs in to a JupyterHub with a username and API token and checks them against the hub's
 * current-user endpoint. It can remember them in the IDE's password safe, and starts the user's
 * server when the hub reports none. login loops between a remembered or newly asked credential and
 * that check, then returns the user's server URI with the token. startServer posts the start
 * request and polls the same endpoint. Every request goes through send, which adds the token
 * header on an HTTP/1.1 client.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jackson
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Logs in to the JupyterHub at [hubUri]: asks for username and token until the hub accepts them, and makes sure the
 * user's server runs.
 */
class JupyterHubAuthHandler(private val hubUri: URI) {
  /**
   * The password safe entry is keyed by the hub URI, so each hub keeps its own remembered login.
   */
  private val credentials = CredentialAttributes("JupyterHub $hubUri")

  /** The username of the last login (remembered ones too), prefilled the next time. */
  @Volatile
  var username: String? = PasswordSafe.instance.get(credentials)?.userName
    private set

  private val httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  /** The user's server and the token for it; null when the user cancelled. */
  fun login(project: Project?): Pair<URI, String>? {
    // A remembered token is tried once before asking.
    var result = PasswordSafe.instance.get(credentials)?.let { remembered ->
      JupyterHubAuthUserInteraction.DialogResult(remembered.userName ?: "", OneTimeString(remembered.getPasswordAsString() ?: ""), false)
    }
    // Once a check failed, every later dialog says the username or token was rejected.
    var wrong = false
    while (true) {
      // A null result means the user is asked again. A dialog that returns null cancels the whole
      // login.
      result = result ?: JupyterHubAuthUserInteraction.askForCredentials(project, hubUri, this, wrong) ?: return null
      val token = result.token.toString()
      // The token must be accepted and also belong to the typed user, so typing "alice" with a
      // valid token of "bob" counts as wrong.
      val user = get("hub/api/user", token)?.takeIf { it["name"]?.asText() == result.username }
      if (user == null) {
        wrong = true
        result = null
        continue
      }
      username = result.username
      if (result.rememberToken) PasswordSafe.instance.set(credentials, Credentials(result.username, token))
      // A textual server field means the user's server already runs. Anything else starts it
      // before returning.
      if (user["server"]?.isTextual != true) startServer(result.username, token)
      return hubUri.resolve("user/${result.username}/") to token
    }
  }

  private fun startServer(user: String, token: String) {
    send(HttpRequest.newBuilder(hubUri.resolve("hub/api/users/$user/server")).POST(HttpRequest.BodyPublishers.noBody()), token)
    // Up to 120 checks 500 ms apart, about a minute, before giving up with IOException.
    repeat(120) {
      if (get("hub/api/user", token)?.get("server")?.isTextual == true) return
      Thread.sleep(500)
    }
    throw IOException("The JupyterHub server of $user did not start")
  }

  /**
   * Any status other than 200 gives null instead of throwing, but IO errors from send still
   * propagate.
   */
  private fun get(path: String, token: String) =
    send(HttpRequest.newBuilder(hubUri.resolve(path)), token).takeIf { it.statusCode() == 200 }?.let { jackson.readTree(it.body()) }

  private fun send(request: HttpRequest.Builder, token: String): HttpResponse<String> =
    httpClient.send(request.header("Authorization", "token $token").build(), HttpResponse.BodyHandlers.ofString())
}

object JupyterHubAuthUserInteraction {
  data class DialogResult(val username: String, val token: OneTimeString, val rememberToken: Boolean)

  /** Shows [JupyterHubLoginDialog]; null when cancelled. */
  fun askForCredentials(project: Project?, hubUri: URI, authHandler: JupyterHubAuthHandler?, wasWrongUsernameOrToken: Boolean): DialogResult? {
    var result: DialogResult? = null
    /**
     * Runs the dialog on the UI thread and blocks the caller until it closes, so login can be
     * called from a background thread.
     */
    ApplicationManager.getApplication().invokeAndWait {
      val dialog = JupyterHubLoginDialog(project, hubUri, authHandler, wasWrongUsernameOrToken)
      if (dialog.showAndGet()) result = dialog.dialogResult
    }
    return result
  }
}
