// Stand-in for the host IDE's API: file types, their registry (the descriptor's <fileType extensions=...>).
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

interface FileType {
  val name: String
}

abstract class LanguageFileType protected constructor(val language: Language) : FileType

object PlainTextFileType : FileType {
  override val name: String = "PLAIN_TEXT"
}

object FileTypeRegistry {
  private val byExtension: Map<String, FileType> by lazy {
    EP_NAME.withAttributes().flatMap { (type, attributes) ->
      attributes["extensions"].orEmpty().split(';').filter { it.isNotBlank() }.map { it.trim().lowercase() to type }
    }.toMap()
  }

  val registeredFileTypes: List<FileType>
    get() = EP_NAME.extensionList

  private fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: PlainTextFileType

  /**
   * Only extensions= are matched in this stub, while IntelliJ also matches a file type's
   * fileNames= and patterns=.
   */
  fun getFileTypeByFile(file: VirtualFile): FileType = file.extension?.let { getFileTypeByExtension(it) } ?: PlainTextFileType

  fun isFileOfType(file: VirtualFile, type: FileType): Boolean = file.fileType == type

  private val EP_NAME = ExtensionPointName<FileType>("com.intellij.fileType")

  @JvmStatic
  fun getInstance(): FileTypeRegistry = this
}
