/*
 * Holds an nbformat 4 notebook as a Jackson tree with its cells wrapped, reads it from text and
 * writes it back. read turns stored outputs into output nodes before wrapping the cells. cellList
 * holds the working cell order and is copied into the JSON's cells array only when write runs.
 * setCells replaces that order, adds ids where the minor format version requires them, and
 * notifies listeners.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.jackson
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

data class NotebookChanged(val notebook: JupyterNotebookBase)

/** An nbformat 4 notebook: the file's JSON, with its cells wrapped as [JupyterCell]s. */
class JupyterNotebookBase private constructor(private val json: ObjectNode, val language: Language?) {
  val listeners: MutableList<(NotebookChanged) -> Unit> = CopyOnWriteArrayList()

  /**
   * Built on construction; adds an empty cells array to the JSON if it has none.
   */
  private val cellList: MutableList<JupyterCellBase> =
    (json["cells"] ?: json.putArray("cells")).mapTo(mutableListOf()) { JupyterCellBase(this, it as ObjectNode, JupyterNotebookSchema, language) }

  val cells: List<JupyterCell> get() = cellList

  val metadata: JsonNode? get() = json["metadata"]

  fun notifyListeners(event: NotebookChanged) {
    listeners.forEach { it(event) }
  }

  fun cellBuilder(type: JupyterCellType): JupyterCellBuilder =
    JupyterCellBase.JupyterCellBuilderBase(this, cellType = type, notebookLanguage = language, schema = JupyterNotebookSchema)

  /** Makes [newCells] the notebook's cells, in that order. */
  fun setCells(newCells: List<JupyterCell>) {
    // A missing nbformat_minor counts as 0, so no ids are added.
    val minor = json["nbformat_minor"]?.asInt() ?: 0
    cellList.clear()
    for (cell in newCells) {
      // Only JupyterCellBase cells are accepted; any other cell makes the cast throw
      // ClassCastException.
      cell as JupyterCellBase
      // nbformat 4.5 requires a cell id
      if (minor >= 5 && !cell.content.has("id")) cell.content.put("id", UUID.randomUUID().toString())
      cellList += cell
    }
    notifyListeners(NotebookChanged(this))
  }

  fun write(): String {
    // putArray replaces the cells array, so each write rebuilds the JSON's cells from cellList.
    json.putArray("cells").addAll(cellList.map { it.content })
    // Pretty-prints with a one-space indent per level and a space after each colon, then adds a
    // trailing newline.
    return jackson.writer(printer).writeValueAsString(json) + "\n"
  }

  companion object {
    private val indenter = DefaultIndenter(" ", "\n")
    private val printer = DefaultPrettyPrinter(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))
      .withObjectIndenter(indenter).withArrayIndenter(indenter)

    fun read(text: CharSequence, language: Language? = null): JupyterNotebookBase {
      // Blank text gives an empty 4.4 notebook; otherwise the root must be a JSON object or the
      // cast throws.
      val json = if (text.isBlank()) emptyNotebook() else jackson.readTree(text.toString()) as ObjectNode
      // Stored outputs are read as JupyterOutputBase nodes, which is what JupyterOutputsBase lists.
      for (cell in json["cells"] ?: emptyList()) {
        val outputs = cell["outputs"] as? ArrayNode ?: continue
        for (i in 0 until outputs.size()) outputs.set(i, JupyterOutputBase(outputs[i] as ObjectNode))
      }
      return JupyterNotebookBase(json, language)
    }

    private fun emptyNotebook(): ObjectNode = jackson.createObjectNode().apply {
      putArray("cells")
      putObject("metadata")
      put("nbformat", 4)
      // With minor version 4, setCells adds no ids to a newly created notebook.
      put("nbformat_minor", 4)
    }
  }
}
