/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

class JupyterKernelExtensionUploadError : RuntimeException {
  constructor(message: String) : super(message)
  constructor(message: String, cause: Throwable) : super(message, cause)
}
