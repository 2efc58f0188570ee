// Stand-in for the host IDE's API: TextAnnotationGutterProvider, text shown in the gutter per line.
package com.intellij.openapi.editor

interface TextAnnotationGutterProvider {
  fun getLineText(line: Int, editor: Editor): String?
}
