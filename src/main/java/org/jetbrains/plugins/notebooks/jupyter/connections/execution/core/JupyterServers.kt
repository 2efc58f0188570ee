/*
 * Keeps one server object per set of connection parameters in an application service, and finds
 * which of a server's kernel specs are started by a given interpreter. getServer creates each
 * JupyterServer, and with it its REST client, at most once per key through computeIfAbsent. All
 * callers with equal parameters therefore share that client's cookies and login token.
 * getProjectInterpreterKernelSpecs resolves the interpreter path and each spec's argv[0] to real
 * paths before comparing them, and toKernelSpec turns api/kernelspecs JSON into spec objects.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.openapi.components.service
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpec
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpecBase
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** One [JupyterServer] per connection, shared by all projects. */
class JupyterServers {
  private val serversByConnection = ConcurrentHashMap<JupyterConnectionParameters, JupyterServer>()

  /**
   * A live view of the map's values, not a snapshot, so it reflects servers added later.
   */
  val servers: Collection<JupyterServer> get() = serversByConnection.values

  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer =
    serversByConnection.computeIfAbsent(connectionParameters) { JupyterServer(it) }

  companion object {
    @JvmStatic
    fun getInstance(): JupyterServers = service()
  }
}

class JupyterServer internal constructor(val connectionParameters: JupyterConnectionParameters) {
  val client: JupyterServerClient = JupyterServerClient(connectionParameters)

  override fun toString(): String = "JupyterServer(${connectionParameters.location.uri})"
}

/** The server's kernel specs started by the interpreter at [sdkHomePath] (their argv[0]). */
fun JupyterServer.getProjectInterpreterKernelSpecs(sdkHomePath: String): List<JupyterKernelSpec> {
  // An interpreter path that can't be resolved matches nothing, so the server isn't asked at all.
  val interpreter = realPath(sdkHomePath) ?: return emptyList()
  return client.kernelSpecsJson(null)
    .filter { realPath(it["spec"]?.get("argv")?.get(0)?.asText()) == interpreter }
    .map { it.toKernelSpec() }
}

/**
 * Symlinks and relative paths resolve to one form so equal interpreters compare equal; a null path
 * or an IOException from toRealPath (e.g. no such file) gives null, which never equals a resolved
 * interpreter.
 */
private fun realPath(path: String?): Path? =
  try {
    path?.let { Path.of(it).toRealPath() }
  }
  catch (e: IOException) {
    null
  }

/**
 * A spec with no display_name is shown under its name.
 */
internal fun JsonNode.toKernelSpec(): JupyterKernelSpec {
  val spec = this["spec"]
  return JupyterKernelSpecBase(
    spec["display_name"]?.asText() ?: this["name"].asText(),
    spec["language"]?.asText() ?: "",
    this["name"].asText(),
    spec["metadata"],
  )
}
