/*
 * Reacts to kernel environment updates by building a new variables view on the EDT, from the
 * file's frame accessor. It also shows introspection text to the user as an information
 * notification in the "Jupyter" group.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeEnvService
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeProcessListener

/**
 * Project service behind the variables tool window: a new environment gets a new variables view (which completion
 * also walks), and introspection text (`obj?`) is shown to the user.
 */
class JupyterVarsToolWindowManager(private val project: Project) : JupyterRuntimeProcessListener {
  override fun pythonEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    val service = project.service<JupyterRuntimeEnvService>()
    // A file without a frame accessor gets no view.
    val frameAccessor = service.getFrameAccessor(virtualFile) ?: return
    // The view is created later on the EDT, so the project may already be disposed by then; in
    // that case nothing is created.
    invokeLater {
      if (!project.isDisposed) service.createVariableView(virtualFile, PyStackFrame(frameAccessor, PyStackFrameInfo("", "0", virtualFile.name, null), null))
    }
  }

  fun showIntrospectionInfo(info: String) {
    Notification("Jupyter", "Jupyter", info, NotificationType.INFORMATION).notify(project)
  }

  companion object {
    fun getInstance(project: Project): JupyterVarsToolWindowManager = project.service()
  }
}
