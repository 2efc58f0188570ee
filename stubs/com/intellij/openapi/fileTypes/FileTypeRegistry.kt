// Stand-in for the host IDE's API: FileTypeRegistry over the descriptor's <fileType extensions="..."/> entries.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

object FileTypeRegistry {
  private val byExtension: Map<String, FileType> by lazy {
    EP_NAME.withAttributes().flatMap { (type, attributes) ->
      attributes["extensions"].orEmpty().split(';').filter { it.isNotBlank() }.map { it.trim().lowercase() to type }
    }.toMap()
  }

  val registeredFileTypes: List<FileType>
    get() = EP_NAME.extensionList

  private fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: PlainTextFileType

  fun getFileTypeByFile(file: VirtualFile): FileType = file.extension?.let { getFileTypeByExtension(it) } ?: PlainTextFileType

  fun isFileOfType(file: VirtualFile, type: FileType): Boolean = file.fileType == type

  private val EP_NAME = ExtensionPointName<FileType>("com.intellij.fileType")

  @JvmStatic
  fun getInstance(): FileTypeRegistry = this
}
