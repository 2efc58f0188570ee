// Stand-in for the host IDE's API: FileType and LanguageFileType.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

interface FileType {
  val name: String
}

abstract class LanguageFileType protected constructor(val language: Language) : FileType
