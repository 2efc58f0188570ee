// Stand-in for the host IDE's API: completion contributors, providers, parameters, result sets, and basic completion at the caret.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC }

class CompletionParameters internal constructor(
  val position: PsiElement,
  val originalFile: PsiFile,
  val completionType: CompletionType,
  val offset: Int,
  val editor: Editor,
)

// Keeps the elements starting with the prefix (any case); derived sets add to the same list.
class CompletionResultSet internal constructor(val prefix: String, private val elements: MutableList<LookupElement>) {
  fun addElement(element: LookupElement) {
    if (element.lookupString.startsWith(prefix, ignoreCase = true)) elements += element
  }

  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach { addElement(it) }

  fun withPrefixMatcher(prefix: String): CompletionResultSet = CompletionResultSet(prefix, elements)
}

abstract class CompletionProvider<V : CompletionParameters> {
  abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

abstract class CompletionContributor {
  private val providers = mutableListOf<Triple<CompletionType, ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  fun extend(type: CompletionType, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    providers += Triple(type, place, provider)
  }

  // Runs the providers registered for the completion's type whose pattern accepts the position.
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    providers.filter { (type, place) -> type == parameters.completionType && place.accepts(parameters.position) }
      .forEach { it.third.addCompletions(parameters, ProcessingContext(), result) }
  }
}

class CodeCompletionHandlerBase(private val completionType: CompletionType) {
  // What the lookup would show: the items of the contributors for the file's or position's language (or "any") that
  // match the identifier before the caret.
  fun invokeCompletion(project: Project, editor: Editor): List<LookupElement> {
    val document = editor.document
    PsiDocumentManager.getInstance(project).commitDocument(document)
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return emptyList()
    val offset = editor.caretModel.offset
    val position = file.findElementAt(maxOf(offset - 1, 0)) ?: file
    val parameters = CompletionParameters(position, file, completionType, offset, editor)
    val elements = mutableListOf<LookupElement>()
    val result = CompletionResultSet(document.text.substring(0, offset).takeLastWhile(Character::isJavaIdentifierPart), elements)
    val languages = setOf("any", file.language.id, position.language.id)
    for ((contributor, attributes) in EP_NAME.withAttributes()) {
      if (attributes["language"]?.let { it in languages } != false) contributor.fillCompletionVariants(parameters, result)
    }
    // The Python support's own contributor.
    com.jetbrains.python.console.completion.PandasColumnNameCompletionContributor().fillCompletionVariants(parameters, result)
    return elements.distinctBy { it.lookupString }
  }

  companion object {
    private val EP_NAME = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")
  }
}
