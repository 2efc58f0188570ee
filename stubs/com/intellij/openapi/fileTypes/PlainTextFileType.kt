// Stand-in for the host IDE's API: the file type of files no registered type claims.
package com.intellij.openapi.fileTypes

object PlainTextFileType : FileType {
  override val name: String = "PLAIN_TEXT"
}
