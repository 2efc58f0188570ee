// Stand-in for the host IDE's API: a console that text is printed to, and the kinds of that text.
package com.intellij.execution.ui

interface ConsoleView {
  fun print(text: String, contentType: ConsoleViewContentType)
}

class ConsoleViewContentType private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT")
  }
}
