// Stand-in for the host IDE's API: TemplateLanguageFileViewProvider, a view provider of a template with a data language.
package com.intellij.psi.templateLanguages

import com.intellij.lang.Language

interface TemplateLanguageFileViewProvider {
  val templateDataLanguage: Language
}
