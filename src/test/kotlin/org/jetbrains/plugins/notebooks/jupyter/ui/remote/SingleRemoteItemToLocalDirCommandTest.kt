/*
 * Copies a folder from the fixture's managed server into a local project directory with
 * SingleRemoteItemToLocalDirCommand, then compares the copies byte for byte. The remote side is a
 * temporary folder holding t.txt and sub/b.bin. It is reached through a composite node for that
 * folder's path on the server.
 */
package org.jetbrains.plugins.notebooks.jupyter.ui.remote

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.onEdt
import org.jetbrains.plugins.notebooks.jupyter.remote.JupyterRemotePath
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers.SingleRemoteItemToLocalDirCommand
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

/** Copies a folder from the project's managed server (rooted at "/") through its contents API. */
class SingleRemoteItemToLocalDirCommandTest {
  @Test
  fun `a folder is copied with everything under it`(): Unit = NotebookRunFixture().use { fixture ->
    val notebook = BackedNotebookVirtualFile(fixture.open("x = 1").virtualFile!!)
    val server = JupyterRuntimeService.getInstance(fixture.project).getOrCreateSession(notebook).jupyterServer
    val remote = Files.createDirectories(Files.createTempDirectory("remote").resolve("data/sub"))
    Files.writeString(remote.resolveSibling("t.txt"), "text\n")
    Files.write(remote.resolve("b.bin"), ByteArray(5000) { (it * 7).toByte() })
    val local = Files.createDirectories(fixture.dir.resolve("local"))

    // The server is rooted at the file system root, so the absolute temp path without its leading
    // slash is the server path; for example /tmp/remote1/data becomes tmp/remote1/data.
    val node = JupyterRemoteCompositeNode(JupyterRemotePath(server.connectionParameters, remote.parent.toString().removePrefix("/")))
    // The PSI lookup runs on the EDT, and refreshAndFindFileByNioFile makes the virtual file
    // system see the folder just created on disk.
    val directory = onEdt {
      PsiManager.getInstance(fixture.project).findDirectory(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(local)!!)!!
    }
    // The new folder is named copy, so the remote folder's contents land in local/copy.
    SingleRemoteItemToLocalDirCommand(fixture.project, "copy", node, directory).execute()

    assertArrayEquals(Files.readAllBytes(remote.resolve("b.bin")), Files.readAllBytes(local.resolve("copy/sub/b.bin")))
    assertArrayEquals("text\n".toByteArray(), Files.readAllBytes(local.resolve("copy/t.txt")))
  }
}
