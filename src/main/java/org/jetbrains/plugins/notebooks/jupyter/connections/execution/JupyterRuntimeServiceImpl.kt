/*
 * Keeps, per notebook file, the live kernel session and the chosen kernel spec, and creates
 * sessions on demand. getOrCreateSession resolves the spec in order: the stored choice, the
 * notebook's metadata, the module's most suitable spec, then a Python 3 spec. It then finds the
 * connection for the project's first module, asks the server for a session and publishes
 * sessionCreated. switchKernel and clearRuntime drop the session so the next run creates a new
 * one, and the old session is disposed on a background scope that this service cancels when
 * disposed. Both maps are keyed by the plain file, whichever form of the file is passed.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.actions.getMostSuitableKernelSpec
import org.jetbrains.plugins.notebooks.jupyter.actions.getPython3KernelSpec
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSessionImpl
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.getConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpec
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpecBase

/**
 * The kernel a notebook runs on; kept while the notebook's sessions come and go.
 */
data class JupyterNotebookRuntimeSettings(val kernelSpec: JupyterKernelSpec)

class JupyterRuntimeServiceImpl(private val project: Project) : JupyterRuntimeService, Disposable {
  private val sessions = ConcurrentHashMap<VirtualFile, JupyterNotebookSession>()
  private val runtimes = ConcurrentHashMap<VirtualFile, JupyterNotebookRuntimeSettings>()
  /**
   * SupervisorJob keeps one failed session disposal from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun getSession(file: VirtualFile): JupyterNotebookSession? = sessions[file.key]

  /**
   * Synchronized so two callers for the same file cannot both create a server session between the
   * lookup and the store.
   */
  @Synchronized
  override fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession {
    sessions[file.file]?.let { return it }
    // Only the first module is used, and first() throws NoSuchElementException when the project
    // has no modules.
    val module = ModuleManager.getInstance(project).modules.first()
    // The spec is stored once per file and survives clearRuntime, so a recreated session keeps the
    // same kernel unless switchKernel changed it.
    val kernelSpec = runtimes.getOrPut(file.file) {
      JupyterNotebookRuntimeSettings(getKernelSpecFromMetadata(file) ?: getMostSuitableKernelSpec(module) ?: getPython3KernelSpec())
    }.kernelSpec
    val connectionParameters = JupyterConnectionParametersSettings.getInstance(project)
                                 .getConnectionParametersForModule(module)
                                 .getConnectionParameters(module)
                               ?: throw JupyterExecutionException(JupyterBundle.message("jupyter.no.server.for.module"))
    val server = JupyterServers.getInstance().getServer(connectionParameters)
    val path = JupyterCellExecutionManager.getSessionPath(file)
    val sessionData = server.client.createSession(project, kernelSpec.name, path)
    val session = JupyterNotebookSessionImpl(project, file.file, server, kernelSpec.name, sessionData.kernelId, sessionData.sessionId,
                                             path, { null }, this) // the server's own spec, with its metadata
    // Stored only after the server created the session, so a failed createSession leaves no entry
    // and the next call tries again.
    sessions[file.file] = session
    project.messageBus.syncPublisher(JupyterRuntimeService.Listener.TOPIC).sessionCreated(session)
    return session
  }

  /** The next run starts a session on [kernelSpec]. */
  override fun switchKernel(file: VirtualFile, kernelSpec: JupyterKernelSpec) {
    // The new spec is stored before the old session is cleared, so the next getOrCreateSession
    // uses it instead of the notebook metadata.
    runtimes[file.key] = JupyterNotebookRuntimeSettings(kernelSpec)
    clearRuntime(file)
  }

  override fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings? = runtimes[file.key]

  /** Forgets the file's session at once; ending it on the server completes the result. */
  override fun clearRuntime(file: VirtualFile): Deferred<Unit> {
    // Without a session the result is already complete. Otherwise listeners hear of the deletion
    // before the server-side end starts.
    val session = sessions.remove(file.key) ?: return CompletableDeferred(Unit)
    project.messageBus.syncPublisher(JupyterRuntimeService.Listener.TOPIC).sessionDeleted(session)
    return scope.async { Disposer.dispose(session) }
  }

  private fun getKernelSpecFromMetadata(file: BackedNotebookVirtualFile): JupyterKernelSpec? {
    // Missing kernelspec or name gives null. The display name defaults to the name and the
    // language to an empty string.
    val spec = getNotebook(file).metadata?.get("kernelspec") ?: return null
    val name = spec["name"]?.asText() ?: return null
    return JupyterKernelSpecBase(spec["display_name"]?.asText() ?: name, spec["language"]?.asText() ?: "", name)
  }

  // Kept by the plain file: a notebook file and its BackedNotebookVirtualFile are the same notebook.
  private val VirtualFile.key: VirtualFile get() = (this as? BackedNotebookVirtualFile)?.file ?: this

  override fun dispose() {
    scope.cancel()
  }
}
