package org.jetbrains.plugins.notebooks.jupyter.debugger

/**
 * Takes the text a debugged cell's commands print.
 */
fun interface OutputConsumer {
  fun handle(text: String)
}
