package org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers

import com.intellij.openapi.project.Project

/**
 * A paste into the project's files; the IDE runs [execute] as a task titled [getTaskTitle].
 */
abstract class PasteCommand(val project: Project, private val onFinished: Runnable?) {
  abstract fun getTaskTitle(): String

  protected abstract fun doExecute()

  fun execute() {
    doExecute()
    onFinished?.run()
  }
}
