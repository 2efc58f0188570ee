package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

/**
 * Told when a notebook's kernel namespace has been read anew after a cell finished.
 */
interface JupyterRuntimeProcessListener {
  fun pythonEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterRuntimeProcessListener> = Topic.create("JupyterRuntimeProcessListener", JupyterRuntimeProcessListener::class.java)
  }
}
