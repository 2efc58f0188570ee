/*
 * Runs a real upload through the kernel extension of the fixture's managed server. A local tree is
 * packed as a tar.gz and sent to a remote path, and the unpacked files are compared byte for byte
 * with the originals. Asking again for the same session and path must give back the same
 * extension. A target below a regular file must fail.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Uploads through the kernel extension of a real kernel (the project's managed server). */
class JupyterKernelExtensionUploadTest {
  @Test
  fun `a folder arrives byte for byte, an upload under a file fails`(): Unit = NotebookRunFixture().use { fixture ->
    val notebook = BackedNotebookVirtualFile(fixture.open("x = 1").virtualFile!!)
    val session = JupyterRuntimeService.getInstance(fixture.project).getOrCreateSession(notebook)
    val provider = JupyterKernelExtensionProvider.getInstance(fixture.project)
    val local = Files.createDirectories(fixture.dir.resolve("local/sub"))
    Files.writeString(local.resolveSibling("a.txt"), "text\n")
    // 70,000 bytes of a repeating pattern, so a slip in order or length shows up in the
    // comparison.
    Files.write(local.resolve("b.bin"), ByteArray(70_000) { (it * 31).toByte() })
    val remote = Files.createTempDirectory("upload").resolve("copy")

    runBlocking {
      val extension = provider.provide(session, JupyterCellExecutionManager.getSessionPath(notebook))!!
      // The tree under local is added at the archive root, so a.txt and sub/b.bin land directly
      // under copy.
      extension.uploadTarGz(remote.toString()) { addDirectory("", local.parent.toFile()) }
      assertArrayEquals(Files.readAllBytes(local.resolve("b.bin")), Files.readAllBytes(remote.resolve("sub/b.bin")))
      assertArrayEquals("text\n".toByteArray(), Files.readAllBytes(remote.resolve("a.txt")))

      assertSame(extension, provider.provide(session, JupyterCellExecutionManager.getSessionPath(notebook)))
      assertThrows<JupyterKernelExtensionUploadError> {
        // assertThrows takes a plain lambda, so the suspending upload needs its own runBlocking;
        // a.txt is a regular file, so nothing can be created under it.
        runBlocking { extension.uploadTarGz(remote.resolve("a.txt/under").toString()) { addDirectory("", local.toFile()) } }
      }
    }
  }
}
