package org.jetbrains.plugins.notebooks.jupyter.remote

import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

/**
 * A path in a Jupyter server's contents tree (relative to the server's root, "/"-separated) and the server it is on.
 */
class JupyterRemotePath(val connectionParameters: JupyterConnectionParameters, val fullPath: String) {
  val authority: String? get() = connectionParameters.location.uri.authority

  override fun toString(): String = "${connectionParameters.location.uri}:$fullPath"
}
