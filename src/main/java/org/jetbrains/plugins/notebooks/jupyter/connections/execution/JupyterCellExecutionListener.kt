package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.util.messages.Topic
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

interface JupyterCellExecutionListener {
  /** The task's code has been sent to the kernel. */
  fun executionStarted(task: JupyterExecutionTask) = Unit

  /** Everything sent for the notebook has finished. */
  fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) = Unit

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterCellExecutionListener> =
      Topic.create("JupyterCellExecutionListener", JupyterCellExecutionListener::class.java)
  }
}
