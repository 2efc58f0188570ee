// Stand-in for the host IDE's API: code style settings, indent options per file type, and indent option providers.
package com.intellij.psi.codeStyle

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class CommonCodeStyleSettings {
  class IndentOptions
}

class CodeStyleSettings {
  private val indentOptions = ConcurrentHashMap<String, CommonCodeStyleSettings.IndentOptions>()
  private val otherIndentOptions = CommonCodeStyleSettings.IndentOptions()

  // The options kept for the file type; files of no type share one set.
  fun getIndentOptions(fileType: FileType?): CommonCodeStyleSettings.IndentOptions =
    fileType?.let { indentOptions.computeIfAbsent(it.name) { CommonCodeStyleSettings.IndentOptions() } } ?: otherIndentOptions
}

abstract class FileIndentOptionsProvider {
  abstract fun getIndentOptions(project: Project, settings: CodeStyleSettings, file: VirtualFile): CommonCodeStyleSettings.IndentOptions?
}
