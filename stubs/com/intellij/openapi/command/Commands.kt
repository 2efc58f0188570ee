// Stand-in for the host IDE's API: WriteCommandAction, CommandProcessor (commands run inline; no undo history is kept).
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.ThrowableRunnable

object WriteCommandAction {
  fun writeCommandAction(project: Project?, vararg files: PsiFile?) = Builder()

  fun runWriteCommandAction(project: Project?, runnable: Runnable) = ApplicationManager.getApplication().runWriteAction { runnable.run() }

  class Builder internal constructor() {
    fun withName(name: String?) = this

    fun <E : Throwable> run(action: ThrowableRunnable<E>) = ApplicationManager.getApplication().runWriteAction { action.run() }

    // Lets `run { }` compile without naming the exception type.
    @JvmName("runAny")
    fun run(action: ThrowableRunnable<Throwable>) = ApplicationManager.getApplication().runWriteAction { action.run() }
  }
}

object CommandProcessor {
  fun getInstance() = this

  fun runUndoTransparentAction(action: Runnable) = action.run()
}
