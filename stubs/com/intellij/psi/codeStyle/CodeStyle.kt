// Stand-in for the host IDE's API: code style settings, indent options per file type, and indent option providers.
package com.intellij.psi.codeStyle

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CommonCodeStyleSettings {
  class IndentOptions
}

class CodeStyleSettings {
  private val indentOptions = HashMap<FileType?, CommonCodeStyleSettings.IndentOptions>()

  // The options kept for the file type.
  @Synchronized
  fun getIndentOptions(fileType: FileType?): CommonCodeStyleSettings.IndentOptions = indentOptions.getOrPut(fileType) { CommonCodeStyleSettings.IndentOptions() }
}

abstract class FileIndentOptionsProvider {
  abstract fun getIndentOptions(project: Project, settings: CodeStyleSettings, file: VirtualFile): CommonCodeStyleSettings.IndentOptions?
}
