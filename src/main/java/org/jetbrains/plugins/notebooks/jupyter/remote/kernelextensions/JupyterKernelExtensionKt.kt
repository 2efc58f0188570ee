@file:JvmName("JupyterKernelExtensionKt")

package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.util.io.Compressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.jupyter.asBufferedOutputStream

suspend fun JupyterKernelExtension.uploadTarGz(remotePath: String, handler: Compressor.Tar.() -> Unit) {
    val (uploadChannel, finished) = startUpload(remotePath, true)
    withContext(Dispatchers.IO) {
        // `use` closes the archive, ending the stream, before `finished` is awaited. Data is
        // buffered in 128 KiB blocks.
        Compressor.Tar(uploadChannel.asBufferedOutputStream(bufferSize = 128 * 1024), Compressor.Tar.Compression.GZIP).use { it.handler() }
    }
    finished.await()
}
