/*
 * Downloads files and folders from a Jupyter server into local directories through the contents
 * REST API. copyDirectory lists a folder, creates the local folder and recurses, calling copyFile
 * for each file. copyFile fetches the content as base64 and writes the decoded bytes. Every
 * request goes through get, which turns a non-200 reply or an interrupt into an IOException.
 */
package org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers

import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.remote.JupyterRemotePath

/**
 * Copies from a Jupyter server's contents API (`api/contents/<path>`) into local files.
 */
class RemoteToLocalCopyStrategy(private val command: PasteCommand) {
  private val httpClient = HttpClient.newHttpClient()

  fun copyFile(remotePath: JupyterRemotePath, newName: String, localDirectory: File) {
    // format=base64 keeps binary and text files byte for byte.
    val model = get(remotePath, "?content=1&format=base64&type=file")
    // The MIME decoder skips line breaks inside the base64 text; a local file with the same name
    // is overwritten.
    File(localDirectory, newName).writeBytes(Base64.getMimeDecoder().decode(model["content"].asText()))
  }

  fun copyDirectory(remotePath: JupyterRemotePath, newName: String, localDirectory: File) {
    val model = get(remotePath, "?content=1&type=directory")
    val directory = File(localDirectory, newName)
    // An existing directory is reused; if mkdirs fails on a new one, the copy stops with an
    // IOException.
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create $directory")
    for (child in model["content"]) {
      // The server gives each child's full path, so the path is taken as given instead of being
      // built from the parent's path.
      val childPath = JupyterRemotePath(remotePath.connectionParameters, child["path"].asText())
      if (child["type"].asText() == "directory") copyDirectory(childPath, child["name"].asText(), directory)
      else copyFile(childPath, child["name"].asText(), directory)
    }
  }

  private fun get(remotePath: JupyterRemotePath, query: String): JsonNode {
    val parameters = remotePath.connectionParameters
    val base = parameters.location.uri.toString().removeSuffix("/")
    // Each segment is encoded on its own so '/' stays a separator. URLEncoder writes spaces as
    // '+', which in a path means a literal plus, so it is replaced by %20: "my dir/a b.ipynb"
    // becomes "my%20dir/a%20b.ipynb".
    val path = remotePath.fullPath.trim('/').split('/').joinToString("/") {
      URLEncoder.encode(it, StandardCharsets.UTF_8).replace("+", "%20")
    }
    val request = HttpRequest.newBuilder(URI("$base/api/contents/$path$query"))
    parameters.token?.let { request.header("Authorization", "token $it") }
    val response = try {
      httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }
    catch (e: InterruptedException) {
      throw IOException(e)
    }
    if (response.statusCode() != 200) {
      // The message starts with the paste command's task title and carries the status code and the
      // server's reply body.
      throw IOException("${command.getTaskTitle()}: ${response.statusCode()} ${response.body()}")
    }
    return jackson.readTree(response.body())
  }
}
