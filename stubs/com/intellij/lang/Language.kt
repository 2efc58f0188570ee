// Stand-in for the host IDE's API: Language.
package com.intellij.lang

import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType

abstract class Language protected constructor(val id: String) {
  open val displayName: String
    get() = id

  // The registered file type declared for this language.
  open val associatedFileType: LanguageFileType?
    get() = FileTypeRegistry.getInstance().registeredFileTypes.filterIsInstance<LanguageFileType>().firstOrNull { it.language == this }

  override fun toString(): String = "Language: $id"
}
