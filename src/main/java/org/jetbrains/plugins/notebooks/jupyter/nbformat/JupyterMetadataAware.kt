/*
 * Defines key-based metadata access, plus a base that stores the metadata in the "metadata" object
 * of its JSON content. When that object is missing, reads give no keys or null and removals do
 * nothing; the first write creates it.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

interface JupyterMetadataAware<T> {
  val keys: Set<String>
  fun getMetadata(key: String): T?
  fun setMetadata(key: String, value: T)
  fun removeMetadata(key: String)
}

/** Metadata kept in the "metadata" object of [content], created on the first write. */
abstract class JupyterMetadataAwareBase : JupyterMetadataAware<JsonNode> {
  abstract val content: ObjectNode

  override val keys: Set<String>
    get() = content["metadata"]?.fieldNames()?.asSequence()?.toSet() ?: emptySet()

  override fun getMetadata(key: String): JsonNode? = content["metadata"]?.get(key)

  override fun setMetadata(key: String, value: JsonNode) {
    (content["metadata"] as? ObjectNode ?: content.putObject("metadata")).set<JsonNode>(key, value)
  }

  override fun removeMetadata(key: String) {
    (content["metadata"] as? ObjectNode)?.remove(key)
  }
}
