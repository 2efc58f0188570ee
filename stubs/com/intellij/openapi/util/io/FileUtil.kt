// Stand-in for the host IDE's API: FileUtil.
package com.intellij.openapi.util.io

object FileUtil {
  fun toSystemIndependentName(path: String) = path.replace('\\', '/')
}
