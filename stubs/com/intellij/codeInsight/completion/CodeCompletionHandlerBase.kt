// Stand-in for the host IDE's API: CodeCompletionHandlerBase, completion at the caret through the com.intellij.completion.contributor extensions.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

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
    return elements.distinctBy { it.lookupString }
  }

  companion object {
    private val EP_NAME = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")
  }
}
