// Stand-in for the host IDE's API: a plain console printing to standard output; console editor markers.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class ConsoleViewImpl(project: Project, viewer: Boolean) : ConsoleView {
  override fun print(text: String, contentType: ConsoleViewContentType) = text.trimEnd('\n').lines().forEach { println("[console] $it") }
}

object ConsoleViewUtil {
  @JvmField val EDITOR_IS_CONSOLE_HISTORY_VIEW = Key.create<Boolean>("EDITOR_IS_CONSOLE_HISTORY_VIEW")
}
