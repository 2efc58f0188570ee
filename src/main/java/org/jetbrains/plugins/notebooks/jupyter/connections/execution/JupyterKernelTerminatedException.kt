package org.jetbrains.plugins.notebooks.jupyter.connections.execution

/**
 * Thrown when code is sent to a session whose kernel has died or been restarted by the server.
 */
class JupyterKernelTerminatedException(message: String) : Exception(message)
