/*
 * Tracks file uploads to a remote Jupyter kernel. Each upload is keyed by its remote path and by a
 * numeric string handle. startUpload registers an upload process under the monitor, replacing and
 * closing any earlier upload for the same path, and then sends an upload request. A coroutine
 * started at construction reads the messenger's replies and routes them by handle: an upload reply
 * starts the process, and a chunk acknowledgement goes to that process's ack channel.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

internal class JupyterKernelExtensionImpl(internal val scope: CoroutineScope, internal val messenger: JupyterKernelExtensionMessenger) : JupyterKernelExtension {
    /**
     * Guards both maps, so a handle lookup never sees a path whose process is halfway through
     * being replaced.
     */
    private val monitor = Object()
    /**
     * Maps each handle to its remote path. A handle is removed when a newer upload to the same
     * path replaces it.
     */
    internal val remotePathByHandle = mutableMapOf<String, String>()
    private val uploadProcessByRemotePath = mutableMapOf<String, UploadProcess>()
    /**
     * Handles are the decimal strings "0", "1", "2" and so on, unique within this instance.
     */
    internal val handleCounter = AtomicLong()

    /**
     * Resolves a handle through its path to the current process. A replaced or unknown handle
     * yields null.
     */
    private fun uploadInfoByHandle(handle: String): UploadProcess? {
        return synchronized(monitor) {
            val remotePath = remotePathByHandle[handle]
            if (remotePath != null) uploadProcessByRemotePath[remotePath]
            else null
        }
    }

    init {
        Disposer.register(this, messenger)
        scope.launch {
            // The loop ends when the receiver channel closes.
            for (reply in messenger.receiver) {
                when (reply) {
                    is ErrorMessage -> LOG.error("Got unexpected error message from the remote Jupyter: $reply")
                    is FileChunk, is UploadFileRequest -> throw UnsupportedOperationException()
                    is UploadFileReply -> {
                        val uploadProcess = uploadInfoByHandle(reply.handle)
                        // The process starts only after the remote side has answered the request.
                        // Replies for unknown handles are only logged.
                        if (uploadProcess != null) uploadProcess.process.start()
                        else LOG.warn("Unexpected $reply")
                    }
                    is FileChunkAck -> {
                        val uploadProcess = uploadInfoByHandle(reply.handle)
                        // If no process matches, the safe call yields null and the warning is
                        // logged instead.
                        uploadProcess?.ackChannel?.send(reply) ?: LOG.warn("Unexpected $reply")
                    }
                }
            }
        }
    }

    override suspend fun startUpload(remotePath: String, targz: Boolean): Pair<SendChannel<ByteArray>, Deferred<Unit>> {
        val uploadProcess = withContext(scope.coroutineContext) {
            synchronized(monitor) {
                // Replacing an upload removes the old handle, so its late replies are treated as
                // unexpected, and closes its ack channel.
                uploadProcessByRemotePath.compute(remotePath) { _, oldInfo ->
                    if (oldInfo != null) {
                        remotePathByHandle.remove(oldInfo.handle)
                        oldInfo.ackChannel.close()
                    }

                    UploadProcess(
                        scope,
                        messenger.sender,
                        handleCounter.getAndIncrement().toString(),
                        remotePath
                    )
                }!!.also { uploadInfo ->
                    remotePathByHandle[uploadInfo.handle] = remotePath
                }
            }
        }

        // The request goes out only after the handle is registered, so a reply can't arrive before
        // its handle is known.
        messenger.sender.send(UploadFileRequest(uploadProcess.handle, remotePath, targz))
        // The caller writes bytes into the data channel and awaits onFinish for completion.
        return uploadProcess.dataChannel to uploadProcess.onFinish
    }

    override fun dispose() {
    }
}

internal val LOG = Logger.getInstance(JupyterKernelExtensionImpl::class.java)

internal val ClosedReceiveChannelException.nonRecursiveCause: Throwable?
    get() {
        // `cause` can be the exception itself, which would otherwise lead to endless recursion
        return when {
            // Example: if A's cause is B and B's cause is B itself, A.nonRecursiveCause recurses
            // into B, which returns null.
            cause == null || cause == this -> null
            cause is ClosedReceiveChannelException -> (cause as ClosedReceiveChannelException).nonRecursiveCause
            else -> cause
        }
    }
