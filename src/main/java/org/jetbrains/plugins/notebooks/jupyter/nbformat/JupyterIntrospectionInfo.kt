package org.jetbrains.plugins.notebooks.jupyter.nbformat

import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage

/**
 * The plain text of the execute reply's "page" payloads (what `obj?` and `help(obj)` ask the front
 * end to show), joined; null when the reply has none.
 */
val JupyterMessage.introspectionInfo: String?
  get() = messageContent["payload"]
    ?.filter { it["source"]?.asText() == "page" }
    ?.mapNotNull { it["data"]?.get("text/plain")?.asText() }
    ?.takeIf { it.isNotEmpty() }
    ?.joinToString("\n")
