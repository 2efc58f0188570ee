package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Which kernel sessions (by session path) a debug run is being started or run in. Starts and finishes are counted;
 * a finish without a start is ignored.
 */
class JupyterDebugSessionManager : Disposable {
  private val debugRuns = ConcurrentHashMap<String, Int>()

  /** Runs the steps of debugged cells, one after another. */
  val executorService: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Jupyter debugger").apply { isDaemon = true } }

  fun debugInSessionStarted(sessionPath: String) {
    debugRuns.merge(sessionPath, 1, Int::plus)
  }

  fun debugInSessionFinished(sessionPath: String) {
    debugRuns.computeIfPresent(sessionPath) { _, count -> (count - 1).takeIf { it > 0 } }
  }

  fun isDebugInSession(sessionPath: String): Boolean = debugRuns.containsKey(sessionPath)

  override fun dispose() {
    executorService.shutdownNow()
  }

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.service()
  }
}
