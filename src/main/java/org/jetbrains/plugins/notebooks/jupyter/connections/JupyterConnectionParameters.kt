package org.jetbrains.plugins.notebooks.jupyter.connections

import java.net.URI

/**
 * Where a Jupyter server answers, and the token it was configured with (null: ask when the server refuses).
 */
data class JupyterConnectionParameters(val location: Location, val token: String?) {
  data class Location(val uri: URI)
}
