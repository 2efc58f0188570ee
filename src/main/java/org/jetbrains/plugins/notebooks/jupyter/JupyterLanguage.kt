package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

/** The language of a notebook's `#%%` text. */
object JupyterLanguage : Language("Jupyter")

object JupyterFileType : LanguageFileType(JupyterLanguage) {
  override val name: String = "Jupyter"
}

/** The language of markdown cells. */
val markdownLanguage: Language = object : Language("Markdown") {}
