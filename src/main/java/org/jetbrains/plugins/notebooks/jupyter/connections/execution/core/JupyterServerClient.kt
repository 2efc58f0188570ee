package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.OneTimeString
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterHubAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterNotebookAuthUserInteraction
import java.io.IOException
import java.net.CookieManager
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket

private val edtDispatcher = Executor { ApplicationManager.getApplication().invokeLater(it) }.asCoroutineDispatcher()

class JupyterSessionData(val sessionId: String, val kernelId: String)

/**
 * The server's REST API (api/sessions, api/kernelspecs, api/kernels) and its kernel websockets.
 */
class JupyterServerClient internal constructor(private val connectionParameters: JupyterConnectionParameters) {
  private val cookies = CookieManager()
  // Jupyter servers and the hub's proxy speak HTTP/1.1 only (no h2c upgrade).
  private val httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build()
  private val serverUri: URI = connectionParameters.location.uri.let { if (it.path.endsWith("/")) it else URI("$it/") }

  /** The server's own URI; for a JupyterHub, the user's server after the login. */
  @Volatile
  private var baseUri: URI = serverUri

  @Volatile
  private var token: String? = connectionParameters.token

  @Volatile
  private var triedRemembered = false

  private val hubAuthHandler: JupyterHubAuthHandler? by lazy {
    val hubApi = httpClient.send(HttpRequest.newBuilder(serverUri.resolve("hub/api")).build(), HttpResponse.BodyHandlers.ofString())
    if (hubApi.statusCode() == 200 && hubApi.body().contains("\"version\"")) JupyterHubAuthHandler(serverUri) else null
  }

  /** Starts a kernel [kernelName] for the notebook at [path] (relative to the server's root). */
  fun createSession(project: Project?, kernelName: String, path: String): JupyterSessionData {
    val body = jackson.createObjectNode().put("path", path).put("type", "notebook").put("name", path.substringAfterLast('/'))
    body.putObject("kernel").put("name", kernelName)
    val session = request(project, "POST", "api/sessions", body)!!
    return JupyterSessionData(session["id"].asText(), session["kernel"]["id"].asText())
  }

  /** Ends the session and shuts its kernel down. */
  fun deleteSession(sessionId: String) {
    request(null, "DELETE", "api/sessions/$sessionId")
  }

  fun interruptKernel(kernelId: String) {
    request(null, "POST", "api/kernels/$kernelId/interrupt")
  }

  /** Each spec as api/kernelspecs gives it: {"name", "spec": {"argv", "display_name", "language", "metadata"}}. */
  internal fun kernelSpecsJson(project: Project?): List<JsonNode> =
    request(project, "GET", "api/kernelspecs")!!["kernelspecs"].toList()

  internal fun openKernelChannels(kernelId: String, sessionId: String, listener: WebSocket.Listener): WebSocket {
    val http = baseUri.resolve("api/kernels/$kernelId/channels?session_id=$sessionId")
    val uri = URI(http.toString().replaceFirst("http", "ws"))
    val builder = httpClient.newWebSocketBuilder()
    token?.let { builder.header("Authorization", "token $it") }
    return builder.buildAsync(uri, listener).join()
  }

  private fun request(project: Project?, method: String, path: String, body: JsonNode? = null): JsonNode? {
    // A hub asks once for all first requests.
    if (hubAuthHandler != null) synchronized(this) { if (baseUri == serverUri) logIn(project) }
    var response = send(method, path, body)
    while (response.statusCode() == 401 || response.statusCode() == 403) {
      logIn(project)
      response = send(method, path, body)
    }
    if (response.statusCode() !in 200..299) {
      throw IOException("$method ${connectionParameters.location.uri}$path: ${response.statusCode()} ${response.body()}")
    }
    return response.body().takeIf { it.isNotBlank() }?.let { jackson.readTree(it) }
  }

  /** Asks for a password or token and logs in with it (a hub asks for username and token). */
  private fun logIn(project: Project?) {
    val cancelled = IOException("Login to ${connectionParameters.location.uri} was cancelled")
    hubAuthHandler?.let { hub ->
      val (userServer, userToken) = hub.login(project) ?: throw cancelled
      token = userToken
      baseUri = userServer
      return
    }
    val credentials = CredentialAttributes("Jupyter ${connectionParameters.location.uri}")
    // A remembered password or token is tried once before asking.
    val remembered = PasswordSafe.instance.get(credentials)?.getPasswordAsString()?.takeIf { !triedRemembered }
    triedRemembered = true
    val (secret, remember) = remembered?.let { OneTimeString(it) to false } ?: askPasswordOrToken(project) ?: throw cancelled
    token = secret.toString()
    // Not a token: then a password, for the server's login form.
    if (send("GET", "api/status", null).statusCode() != 200) {
      token = null
      logInWithPassword(secret.toString())
    }
    if (remember) PasswordSafe.instance.set(credentials, Credentials(null, secret.toString()))
  }

  private fun askPasswordOrToken(project: Project?): Pair<OneTimeString, Boolean>? {
    val ask = suspend { JupyterNotebookAuthUserInteraction.getInstance().notebookLoginDialog(project, connectionParameters.location) }
    // The dialog needs the EDT; concurrent askers wait for one dialog there.
    return if (ApplicationManager.getApplication().isDispatchThread) runBlocking { ask() } else runBlocking(edtDispatcher) { ask() }
  }

  private fun logInWithPassword(password: String) {
    send("GET", "login", null)
    val xsrf = cookies.cookieStore.cookies.firstOrNull { it.name == "_xsrf" }?.value ?: ""
    val form = "_xsrf=${URLEncoder.encode(xsrf, Charsets.UTF_8)}&password=${URLEncoder.encode(password, Charsets.UTF_8)}"
    httpClient.send(HttpRequest.newBuilder(baseUri.resolve("login"))
                      .header("Content-Type", "application/x-www-form-urlencoded")
                      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding())
  }

  private fun send(method: String, path: String, body: JsonNode?): HttpResponse<String> {
    val builder = HttpRequest.newBuilder(baseUri.resolve(path))
      .method(method, body?.let { HttpRequest.BodyPublishers.ofString(jackson.writeValueAsString(it)) } ?: HttpRequest.BodyPublishers.noBody())
    token?.let { builder.header("Authorization", "token $it") }
    // Cookie logins need the _xsrf cookie echoed on changing requests.
    cookies.cookieStore.cookies.firstOrNull { it.name == "_xsrf" }?.let { builder.header("X-XSRFToken", it.value) }
    return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
  }
}
