/*
 * Supplies basic completion at any PSI position with attribute names read from the live notebook
 * runtime. Each candidate from getCompleteAttribute is resolved by the project's
 * JupyterRuntimeEnvService to a value node. The names of that node's loaded children become lookup
 * items tagged "New runtime". Before the provider runs, fillCompletionVariants swaps in a prefix
 * matcher when the caret is inside a Python string. The whole typed string content is then
 * matched, not only the default identifier prefix.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.console.completion.PandasDataFrameCandidate
import com.jetbrains.python.console.completion.getCompleteAttribute
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.psi.PyStringElement
import javax.swing.tree.TreeNode

class JupyterDynamicClassesCompletionContributor : CompletionContributor(), DumbAware {
  init {
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement(),
           object : CompletionProvider<CompletionParameters>() {
             override fun addCompletions(parameters: CompletionParameters,
                                         context: ProcessingContext,
                                         result: CompletionResultSet) {
               // An editor with no project yields no items, since the runtime service is looked up
               // per project.
               val myProject = parameters.editor.project ?: return
               val sessionService = myProject.service<JupyterRuntimeEnvService>()
               val candidates = parameters.getCompleteAttribute()

               // The lookups run under the current progress indicator, so cancelling the
               // completion session stops the flatMap midway. A candidate with no special value,
               // or with an empty child list, adds nothing through orEmpty.
               ApplicationUtil.runWithCheckCanceled(
                 {
                   val completions = candidates.flatMap { candidate ->
                     sessionService.getSpecialValues(parameters.originalFile.virtualFile, candidate)
                       ?.postProcessing(candidate)
                       ?.map { LookupElementBuilder.create(it).withTypeText("New runtime") }.orEmpty()
                   }
                   result.addAllElements(completions)
                 },
                 ProgressManager.getInstance().progressIndicator,
               )
             }
           })
  }

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    super.fillCompletionVariants(parameters, createCustomMatcher(parameters, result))
  }

  /**
   * Inside a PyStringElement, the prefix runs from the content start to the caret, both relative
   * to the element. For example, element text "col starting at document offset 10 with the caret
   * at 14 gives range 1..4, so the prefix is col.
   */
  private fun createCustomMatcher(parameters: CompletionParameters, result: CompletionResultSet): CompletionResultSet {
    return when (val currentElement = parameters.position) {
      is PyStringElement -> {
        val fullPrefix = TextRange.create(currentElement.contentRange.startOffset,
                                          parameters.offset - currentElement.textRange.startOffset)
          .substring(currentElement.text)
        result.withPrefixMatcher(fullPrefix)
      }
      else -> result
    }
  }

  /**
   * A dict value yields no items when the candidate requests a validator check. Otherwise only the
   * children already loaded on the node are named, and nothing more is fetched.
   */
  private fun XValueNodeImpl.postProcessing(candidate: PandasDataFrameCandidate): List<String> {
    val valueContainer = valueContainer
    if (valueContainer is PyDebugValue
        && valueContainer.type == "dict"
        && candidate.needValidatorCheck) return emptyList()
    return proceedChildren(loadedChildren)
  }

  private fun proceedChildren(childrenNodes: List<TreeNode>): List<String> {
    // Children that are not XValueNodeImpl, or whose name is null, are dropped.
    return childrenNodes.mapNotNull { (it as? XValueNodeImpl)?.name }
  }
}
