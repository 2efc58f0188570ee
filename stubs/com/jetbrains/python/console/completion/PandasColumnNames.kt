// Stand-in for the host IDE's API: (Python support) DataFrame column-name completion from a running Python.
package com.jetbrains.python.console.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue

interface PandasColumnNameRetrievalService {
  fun canComplete(parameters: CompletionParameters): Boolean

  // The runtime's DataFrames by name.
  fun getInformationFromRuntime(parameters: CompletionParameters): Map<String, DataFrameDebugValue>?
}

// The Python console's service: no Python console runs here.
class PyPandasColumnNameRetrievalService(project: Project) : PandasColumnNameRetrievalService {
  override fun canComplete(parameters: CompletionParameters) = false
  override fun getInformationFromRuntime(parameters: CompletionParameters): Map<String, DataFrameDebugValue>? = null
}

// Column names after `df["` or `df.` from the project's service.
class PandasColumnNameCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val service = parameters.editor.project?.getService(PandasColumnNameRetrievalService::class.java) ?: return
    if (!service.canComplete(parameters)) return
    val dataFrames = service.getInformationFromRuntime(parameters) ?: return
    for (candidate in parameters.getCompleteAttribute().filter { it.columnsBefore.isEmpty() }) {
      dataFrames[candidate.psiName]?.columns?.forEach { result.addElement(LookupElementBuilder.create(it)) }
    }
  }
}

object PythonConsoleAutopopupBlockingHandler {
  @JvmField val REPL_KEY = Key.create<Any>("python.console.repl")
}

// `df["a"]["` is psiName "df", columnsBefore ["a"]; needValidatorCheck marks attribute access (`df.`): no dict keys there.
data class PandasDataFrameCandidate(val psiName: String, val columnsBefore: List<String>, val needValidatorCheck: Boolean)

private const val NAME = "[A-Za-z_]\\w*"
// A name, then ["key"], ['key'] or .attr steps.
private const val REFERENCE = "$NAME(?:\\[\\s*(?:\"[^\"]*\"|'[^']*')\\s*]|\\.$NAME)*"
private val SUBSCRIPTION_AT_CARET = Regex("($REFERENCE)\\[\\s*[\"'][^\"']*$")
private val ATTRIBUTE_AT_CARET = Regex("($REFERENCE)\\.\\w*$")
private val STEP = Regex("^$NAME|\\[\\s*\"([^\"]*)\"\\s*]|\\[\\s*'([^']*)'\\s*]|\\.($NAME)")

// The reference completed on the caret's line: `df["`, `df["al` (subscription) or `df.`, `df.al` (attribute).
fun CompletionParameters.getCompleteAttribute(): List<PandasDataFrameCandidate> {
  val lineStart = editor.document.getLineStartOffset(editor.document.getLineNumber(offset))
  val beforeCaret = editor.document.charsSequence.substring(lineStart, offset)
  val subscription = SUBSCRIPTION_AT_CARET.find(beforeCaret)
  val match = subscription ?: ATTRIBUTE_AT_CARET.find(beforeCaret) ?: return emptyList()
  val steps = STEP.findAll(match.groupValues[1]).map { step -> step.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: step.value }.toList()
  return listOf(PandasDataFrameCandidate(steps.first(), steps.drop(1), needValidatorCheck = subscription == null))
}

// The value's Python expression: the names from the outermost parent down, e.g. `obj.df`.
fun collectParentReferences(parentValue: PyDebugValue?, value: PyDebugValue): String =
  generateSequence(parentValue) { it.parent }.toList().reversed().joinToString("") { it.name + "." } + value.name

fun selectDataFrameDebugValue(values: XValueChildrenList): Map<String, DataFrameDebugValue> =
  (0 until values.size()).mapNotNull { i -> (values.getValue(i) as? DataFrameDebugValue)?.let { values.getName(i) to it } }.toMap()
