package org.jetbrains.plugins.notebooks.jupyter.tables.newapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** A mime bundle entry as text: nbformat keeps multiline strings as arrays of lines. */
fun JsonNode?.elementToString(): String = when {
  this == null -> ""
  isTextual -> textValue()
  isArray -> joinToString("") { it.asText() }
  else -> toString()
}

/** pandas renders a DataFrame as an HTML table of class "dataframe". */
val ObjectNode.isPandasDataFrame: Boolean
  get() = get("text/html").elementToString().contains("class=\"dataframe\"")
