@file:JvmName("JupyterKernelExtensionImplKt")

package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * Shared package-level logger, named after the implementation class.
 */
internal val LOG = Logger.getInstance(JupyterKernelExtensionImpl::class.java)

internal val ClosedReceiveChannelException.nonRecursiveCause: Throwable?
    get() {
        // `cause` can be the exception itself, which would otherwise lead to endless recursion
        return when {
            cause == null || cause == this -> null
            // Nested closed-channel exceptions are unwrapped until a different cause, or none, is
            // found.
            cause is ClosedReceiveChannelException -> (cause as ClosedReceiveChannelException).nonRecursiveCause
            else -> cause
        }
    }
