/*
 * Exception that carries a message explaining why Jupyter code cannot run.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

class JupyterExecutionException(message: String) : Exception(message)
