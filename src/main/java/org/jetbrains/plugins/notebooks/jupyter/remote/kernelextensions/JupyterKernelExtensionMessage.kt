package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * Sealed, so the `when` over replies stays exhaustive without an else branch.
 */
sealed class JupyterKernelExtensionMessage
