package org.jetbrains.plugins.notebooks.jupyter.connections.execution

/**
 * The `status` of an execute reply: "ok", "error" or "aborted".
 */
enum class JupyterExecutionStatus { OK, ERROR, ABORTED }
