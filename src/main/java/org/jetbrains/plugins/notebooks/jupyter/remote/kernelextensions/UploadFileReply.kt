package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * toString shows both handle and error.
 */
class UploadFileReply(
  val handle: String,
  error: ErrorMessage?
) : JupyterKernelExtensionMessage() {
  val error = error

  override fun toString(): String = "UploadFileReply(handle='$handle', error=$error)"
}
