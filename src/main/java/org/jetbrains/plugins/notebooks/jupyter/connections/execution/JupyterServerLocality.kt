package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import java.net.InetAddress
import java.net.UnknownHostException

/** True when the server runs on this machine, so it sees the local files and interpreters. */
fun JupyterConnectionParameters.isLocal(): Boolean =
  try {
    InetAddress.getByName(location.uri.host).isLoopbackAddress
  }
  catch (e: UnknownHostException) {
    false
  }
