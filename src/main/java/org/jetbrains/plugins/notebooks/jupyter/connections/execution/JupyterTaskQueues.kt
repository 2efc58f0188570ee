/*
 * Keeps one FIFO queue and one single-threaded executor per notebook file, so tasks for the same
 * notebook run one at a time in submission order while different notebooks can run in parallel.
 * The map of queues is touched only inside the critical section, while the queues themselves are
 * concurrent.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.util.ConcurrencyUtil
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import org.jetbrains.plugins.notebooks.SynchronizedCriticalSection
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

internal class JupyterTaskQueues(private val executeTask: (JupyterExecutionTask) -> Unit) {

  internal data class
  QueueWithExecutor(val tasks: ConcurrentLinkedQueue<JupyterExecutionTask>, val executor: ExecutorService)

  private val criticalSection = SynchronizedCriticalSection(
    object {
      val queues = HashMap<BackedNotebookVirtualFile, QueueWithExecutor>()
    }
  )

  fun submitTask(executionTask: JupyterExecutionTask) {
    val (tasks, executor) = criticalSection {
      queues.computeIfAbsent(executionTask.notebookVirtualFile) {
        QueueWithExecutor(
          ConcurrentLinkedQueue(),
          ConcurrencyUtil.newSingleThreadExecutor("Jupyter executor for ${executionTask.notebookVirtualFile.file.name}")
        )
      }
    }
    tasks.add(executionTask)
    // Each submit schedules one poll; a job whose task was removed by clearQueue polls null and
    // does nothing.
    executor.submit {
      tasks.poll()?.let(executeTask)
    }
  }

  fun clearQueue(task: JupyterExecutionTask) {
    criticalSection { queues[task.notebookVirtualFile]?.tasks?.clear() }
  }

  fun clearAll() {
    criticalSection {
      queues.values.forEach { (queue, executor) ->
        queue.clear()
        // shutdown still runs jobs that are already scheduled, but they find their queue empty.
        executor.shutdown()
      }
      // Removing the entries means the next submit for a file creates a fresh queue and executor.
      queues.clear()
    }
  }
}
