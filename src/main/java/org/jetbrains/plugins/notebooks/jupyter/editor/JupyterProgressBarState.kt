package org.jetbrains.plugins.notebooks.jupyter.editor

import javax.swing.JProgressBar

/** The bar moves while the cell runs. */
fun setRunning(progress: JProgressBar) {
  progress.isIndeterminate = true
}

fun setStopped(progress: JProgressBar) {
  progress.isIndeterminate = false
  progress.value = 0
}
