// Stand-in for the host IDE's API: StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  // "a\r\nb\n" -> ["a\r\n", "b\n", ""]
  fun splitByLinesKeepSeparators(text: String) = text.split(Regex("(?<=\n)|(?<=\r)(?!\n)")).toTypedArray()

  fun escapeBackSlashes(text: String) = text.replace("\\", "\\\\")
}
