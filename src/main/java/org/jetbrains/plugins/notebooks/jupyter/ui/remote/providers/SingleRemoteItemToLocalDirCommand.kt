/*
 * Copies one remote Jupyter item, either a file or a whole directory, into a local directory under
 * a chosen name, as a paste command with its own progress title. The copying is handed to a
 * RemoteToLocalCopyStrategy built around this command. Afterwards the local directory is
 * resynchronized so the IDE sees the new content.
 */
package org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers

import com.intellij.ide.actions.SynchronizeCurrentFileAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import org.jetbrains.plugins.notebooks.jupyter.JupyterRemoteBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.getAnyConnectionSettingsForAuthority
import org.jetbrains.plugins.notebooks.jupyter.remote.JupyterRemotePath
import org.jetbrains.plugins.notebooks.jupyter.suggestRemovingConnection
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteCompositeNode
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteFileNode
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteLoadingNode
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteNode

class SingleRemoteItemToLocalDirCommand(
    project: Project,
    private val newName: String,
    private val remoteNode: JupyterRemoteNode,
    private val localPasteDirectory: PsiDirectory
): PasteCommand(project, null) {
    private val targetDir: File = localPasteDirectory.virtualFile.toNioPath().toFile()

    val sourcePath: String = remoteNode.remotePath.fullPath
    /**
     * Joins the target directory's absolute path with newName. For example, directory /home/u/nb
     * and name data.csv give /home/u/nb/data.csv, which appears with sourcePath in the task title.
     */
    val targetPath: String = Paths.get(targetDir.absolutePath, newName).toString()
    private val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
    /**
     * Declared after the paths, so they are already set when this command is passed to the
     * strategy.
     */
    private val strategy: RemoteToLocalCopyStrategy = RemoteToLocalCopyStrategy(this)

    override fun getTaskTitle(): String = taskTitle

    override fun doExecute() {
        val localPasteDirectoryFile = localPasteDirectory.virtualFile.toNioPath().toFile()
        val remotePath: JupyterRemotePath = remoteNode.remotePath
        var suggestRemovingConnection = false

        try {
            // The node type picks the copy: a file node copies one file and a composite node
            // copies the directory. A loading node returns before the sync below, so nothing is
            // copied or refreshed.
            when (remoteNode) {
                is JupyterRemoteFileNode -> strategy.copyFile(remoteNode.remotePath, newName, localPasteDirectoryFile)
                is JupyterRemoteCompositeNode -> strategy.copyDirectory(remoteNode.remotePath, newName, localPasteDirectoryFile)
                is JupyterRemoteLoadingNode -> return
            }
        }
        catch (e: IOException) {
            // An I/O failure is swallowed only when connection settings exist for the remote
            // authority. In that case the user is offered removal of that connection and a warning
            // is logged. Otherwise the exception propagates and the sync below does not run.
            val connectionSettings = getAnyConnectionSettingsForAuthority(remotePath.authority)
            if (connectionSettings == null) {
                throw e
            }
            else {
                suggestRemovingConnection(connectionSettings, suggestRemovingConnection)
                JupyterRemoteCopyPasteLog.LOG.warn("Unexpected exception for $connectionSettings", e)
            }
        }
        // Refreshes the paste directory's virtual file so the copied items show up in the project.
        // This also runs after a handled failure.
        SynchronizeCurrentFileAction.synchronizeFiles(listOf(localPasteDirectory.virtualFile), project, true)
    }
}
