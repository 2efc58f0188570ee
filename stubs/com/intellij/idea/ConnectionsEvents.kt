// Stand-in for the host IDE's API: the launcher's event for the Jupyter connection settings.
package com.intellij.idea

import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings

// `server <url> [token]`: the project's configured Jupyter server, as the user would enter it in the settings.
internal fun connectionsEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  "server" to { context, args ->
    val (url, token) = args.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
    val settings = JupyterConnectionParametersSettings.getInstance(context.project)
    settings.serverUrl = url
    settings.serverToken = token
    context.out("server: $url")
  },
)
