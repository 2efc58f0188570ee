package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.jetbrains.python.sdk.PythonSdkUtil
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/** How a module reaches its Jupyter server. */
sealed interface JupyterModuleConnectionSettings

/** The default: a server the project starts from the module's Python SDK. */
object ManagedServerJupyterModuleConnectionSettings : JupyterModuleConnectionSettings

data class ConfiguredServerJupyterModuleConnectionSettings(val url: String, val token: String?) : JupyterModuleConnectionSettings

/**
 * The project's Jupyter connection settings: a configured server URL with its token, else managed servers.
 */
class JupyterConnectionParametersSettings : Disposable {
  @Volatile
  var serverUrl: String? = null

  @Volatile
  var serverToken: String? = null

  /** Managed servers by SDK home; stopped when the project closes. */
  private val managedServers = ConcurrentHashMap<String, ManagedJupyterServer>()
  private var disposed = false

  fun getConnectionParametersForModule(module: Module): JupyterModuleConnectionSettings =
    serverUrl?.let { ConfiguredServerJupyterModuleConnectionSettings(it, serverToken) } ?: ManagedServerJupyterModuleConnectionSettings

  /** A server that exited is started again; none once the project closed (a start under way ends before the close). */
  @Synchronized
  internal fun getManagedServer(sdkHome: String): ManagedJupyterServer {
    if (disposed) throw IOException("The project is closed: no Jupyter server is started")
    return managedServers.compute(sdkHome) { _, server -> server?.takeIf { it.isAlive } ?: ManagedJupyterServer.start(sdkHome) }!!
  }

  @Synchronized
  override fun dispose() {
    disposed = true
    managedServers.values.forEach { it.stop() }
    managedServers.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterConnectionParametersSettings = project.service()
  }
}

/** Null when the module has no Python SDK to start a managed server from. */
fun JupyterModuleConnectionSettings.getConnectionParameters(module: Module): JupyterConnectionParameters? =
  when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> {
      val sdkHome = PythonSdkUtil.findPythonSdk(module)?.homePath
      sdkHome?.let { JupyterConnectionParametersSettings.getInstance(module.project).getManagedServer(it).connectionParameters }
    }
    is ConfiguredServerJupyterModuleConnectionSettings ->
      JupyterConnectionParameters(JupyterConnectionParameters.Location(URI(url)), token)
  }

/** The connection of a server in use whose URL has this authority (host:port). */
fun getAnyConnectionSettingsForAuthority(authority: String?): JupyterConnectionParameters? =
  JupyterServers.getInstance().servers.map { it.connectionParameters }.firstOrNull { it.location.uri.authority == authority }
