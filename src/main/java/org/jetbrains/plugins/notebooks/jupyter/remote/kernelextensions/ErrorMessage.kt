/*
 * Kernel extension message carrying an integer error code and its text.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

data class ErrorMessage(val code: Int, val message: String) : JupyterKernelExtensionMessage()
