package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.Disposable
import com.intellij.util.io.Compressor
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.asBufferedOutputStream

/**
 * Being Disposable, an extension can be registered under a parent through Disposer. Each
 * startUpload call returns its own byte channel and completion promise.
 */
interface JupyterKernelExtension : Disposable {
  /**
   * Starts upload of a file to the kernel machine.
   * @param remotePath the destination where the file should eventually be.
   * @param targz set true to archive a folder if the path is a folder.
   * @return a pair of the channel to send the file contents to and the promise to wait until the upload is complete.
   */
  suspend fun startUpload(remotePath: String, targz: Boolean = false): Pair<SendChannel<ByteArray>, Deferred<Unit>>
}

suspend fun JupyterKernelExtension.uploadTarGz(remotePath: String, handler: Compressor.Tar.() -> Unit) {
    val (uploadChannel, finished) = startUpload(remotePath, true)
    withContext(Dispatchers.IO) {
        // `use` closes the archive, ending the stream, before `finished` is awaited. Data is
        // buffered in 128 KiB blocks.
        Compressor.Tar(uploadChannel.asBufferedOutputStream(bufferSize = 128 * 1024), Compressor.Tar.Compression.GZIP).use { it.handler() }
    }
    finished.await()
}
