package org.jetbrains.plugins.notebooks.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/** Project service whose scope lives as long as the project: its coroutines are cancelled on dispose. */
class NotebookDisposable : Disposable, CoroutineScope {
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

  override fun dispose() {
    cancel()
  }

  companion object {
    fun forProject(project: Project): NotebookDisposable = project.service()
  }
}
