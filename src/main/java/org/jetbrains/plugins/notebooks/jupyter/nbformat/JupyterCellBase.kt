/*
 * Wraps one notebook cell's Jackson ObjectNode and exposes its fields. Each read or write goes
 * straight to the node, using field names taken from the notebook schema. Most setters first
 * compare with the stored value, then write inside runWithNotification, which tells the owning
 * notebook's listeners about the change unless notifyOnChange is off. The nested builder collects
 * values, creates an empty node and assigns the values through these same setters with
 * notifications off. Built cells therefore get the same normalisation: type-specific fields, split
 * source lines and filtered default names.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.lang.Language
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType.*
import org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata.ExecutionTimeMetadata
import org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata.createExecutionMetadata
import org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata.parseExecutionMetadata
import org.jetbrains.plugins.notebooks.visualization.r.inlays.components.StatusDateTimeStamp
import java.util.Locale

class JupyterCellBase(
  private val jupyterNotebook: JupyterNotebookBase,
  private val json: ObjectNode,
  private val schema: JupyterNotebookSchema,
  private val notebookLanguage: Language?
) : JupyterMetadataAwareBase(), JupyterCell {
  override val language: Language?
    get() = when (cellType) {
      MARKDOWN -> markdownLanguage
      CODE -> notebookLanguage
      else -> null
    }

  override var cellType: JupyterCellType
    get() = try {
      // The stored string is upper-cased to match an enum constant, so "markdown" becomes
      // MARKDOWN; a missing field or an unknown name falls into the catch and yields UNDEFINED.
      JupyterCellType.valueOf(json[schema.cellTypeFieldName].asText().toUpperCase(Locale.ROOT))
    }
    catch (e: Exception) {
      UNDEFINED
    }
    set(value) {
      if (value == cellType) return
      runWithNotification {
        json.put(schema.cellTypeFieldName, value.name.toLowerCase(Locale.ROOT))
        // Switching to CODE adds the execution count as null and the outputs as an empty array;
        // switching to any other type drops both fields.
        when (value) {
          CODE -> {
            json.putNull(schema.cellExecutionCountFieldName)
            json.putArray(schema.cellOutputsFieldName)
          }
          else -> {
            json.remove(schema.cellExecutionCountFieldName)
            json.remove(schema.cellOutputsFieldName)
          }
        }
      }
    }

  override var executionTime: StatusDateTimeStamp?
    get() {
      // Missing metadata or an entry that parseExecutionMetadata rejects reads as no timestamp.
      val runAtEntry = content["metadata"]?.get(ExecutionTimeMetadata.keyExecutionTimeMeta) ?: return null
      val (start, end) = parseExecutionMetadata(runAtEntry) ?: return null
      return StatusDateTimeStamp(start, end)
    }
    set(value) {
      // A null timestamp or one without a previous time is ignored; otherwise the previous and
      // start times are stored, and unlike most setters this one sends no notification.
      val previousRunAt = value?.previousStatusDateTime ?: return
      val metadata = createExecutionMetadata(previousRunAt, value.statusStartDateTime)
      (content["metadata"] as ObjectNode).set<ObjectNode>(ExecutionTimeMetadata.keyExecutionTimeMeta, metadata)
    }

  override var executionCount: Int?
    get() = json[schema.cellExecutionCountFieldName]?.numberValue()?.toInt()
    set(value) {
      val executionCount = json[schema.cellExecutionCountFieldName]
      if (executionCount == null && value == null) return
      // A stored object or array is left untouched, and so is a number equal to the new value.
      if (executionCount != null && (executionCount.isValueNode.not() || (value != null && executionCount.asInt() == value))) return
      runWithNotification {
        json.put(schema.cellExecutionCountFieldName, value)
      }
    }

  override var isExecuting
    get() = getMetadata(schema.cellIsExecutingMetadataFieldName)?.asBoolean() ?: false
    set(isExecuting) = if (isExecuting) {
      setMetadata(schema.cellIsExecutingMetadataFieldName, BooleanNode.valueOf(isExecuting))
    }
    else {
      removeMetadata(schema.cellIsExecutingMetadataFieldName)
    }

  override var collapsed
    get() = json[schema.cellMetadataFieldName]?.get(schema.cellCollapsedFieldName)?.asBoolean() ?: false
    set(value) {
      val isEqual = json[schema.cellMetadataFieldName]?.get(schema.cellCollapsedFieldName)?.asBoolean() == value
      if (isEqual) return
      runWithNotification {
        // The metadata object is created on demand so the collapsed flag has a place to go.
        if (!json.has(schema.cellMetadataFieldName)) json.putObject(schema.cellMetadataFieldName)
        (json[schema.cellMetadataFieldName] as ObjectNode).put(schema.cellCollapsedFieldName, value)
      }
    }

  override var source: CharSequence
    get() = retrieveSource(json[schema.cellSourceFieldName])
    set(value) {
      // The comparison is against the normalised array, so text that splits into the already
      // stored lines causes no write and no notification.
      if (adaptSource(value) == json[schema.cellSourceFieldName]) return
      runWithNotification {
        json.set<JsonNode>(schema.cellSourceFieldName, adaptSource(value))
      }
    }

  private fun retrieveSource(source: JsonNode): String =
    if (source.isArray) source.joinToString(separator = "", transform = { it.asText() })
    else source.asText()

  private fun adaptSource(source: CharSequence): ArrayNode {
    val cleanedSource = source.toString()
    // Line terminators are kept, so "a\nb" becomes ["a\n", "b"]; the empty-string filter turns an
    // empty source into an empty array.
    val sourceList = StringUtil.splitByLinesKeepSeparators(cleanedSource)
    return jackson.createArrayNode().apply {
      sourceList
        .filterNot { it.isEmpty() }
        .forEach { add(it) }
    }
  }

  override var outputs: JupyterOutputs?
    get() {
      val outputs = json[schema.cellOutputsFieldName] ?: return null
      return JupyterOutputsBase(outputs as ArrayNode)
    }
    set(value) {
      // This setter has no equality check, so it writes and notifies even when the value is
      // unchanged; null removes the field.
      runWithNotification {
        if (value == null) json.remove(schema.cellOutputsFieldName)
        else json.set<JsonNode>(schema.cellOutputsFieldName, value.json)
      }
    }

  override val content: ObjectNode
    get() = json

  override fun asJson(): CharSequence = jackson.writeValueAsString(json)

  override fun setMetadata(key: String, value: JsonNode) {
    // A name equal to the type's default is never stored, and a stored name is removed.
    if (isTrivialNameToFilter(key, value)) {
      cleanUpNameField(key, value)
      return
    }
    if (getMetadata(key) != value) {
      runWithNotification {
        super.setMetadata(key, value)
      }
    }
  }

  // A "name" equal to the default name of the cell type is not stored
  private fun isTrivialNameToFilter(key: String, value: JsonNode): Boolean {
    // The default name is looked up in cellNames by the current cell type, so the result depends
    // on cellType having been set first.
    return key == "name" && cellNames[cellType] == value.asText()
  }

  private fun cleanUpNameField(key: String, value: JsonNode) {
    // Removal calls the base method directly and does not go through runWithNotification, so
    // dropping a default name sends no notification.
    if (getMetadata(key) != null) {
      super.removeMetadata(key)
    }
  }

  /**
   * Turned off only by the builder while it fills a fresh cell, then turned back on.
   */
  private var notifyOnChange: Boolean = true

  private fun runWithNotification(body: () -> Unit) {
    body()
    // The change is applied before listeners are told, so they observe the new state.
    if (notifyOnChange) jupyterNotebook.notifyListeners(NotebookChanged(jupyterNotebook))
  }

  class JupyterCellBuilderBase(
    val notebook: JupyterNotebookBase,
    override var cellType: JupyterCellType = RAW,
    override var language: Language? = null,
    override var executionCount: Int? = null,
    override var collapsed: Boolean = false,
    override var source: CharSequence = "",
    private var notebookLanguage: Language? = null,
    private val schema: JupyterNotebookSchema
  ) : JupyterMetadataAwareBase(), JupyterCellBuilder {
    /**
     * Metadata set on the builder is held here and copied key by key into the built cell, which
     * gets its own new node.
     */
    override val content: ObjectNode = jackson.createObjectNode()

    override fun isCompatible(notebookSchema: JupyterNotebookSchema) = true

    override fun build(): JupyterCell = JupyterCellBase(
      notebook,
      jackson.createObjectNode(),
      schema, notebookLanguage
    ).apply {
      // No listener notifications while the new cell is being filled
      notifyOnChange = false

      // Cell type is assigned first because it creates or removes the execution count and outputs
      // fields, and because the name filter in setMetadata reads it.
      cellType = this@JupyterCellBuilderBase.cellType
      executionCount = this@JupyterCellBuilderBase.executionCount
      source = this@JupyterCellBuilderBase.source
      collapsed = this@JupyterCellBuilderBase.collapsed

      this@JupyterCellBuilderBase.keys.forEach { key ->
        this@JupyterCellBuilderBase.getMetadata(key)?.let { setMetadata(key, it) }
      }

      notifyOnChange = true
    }
  }
}
