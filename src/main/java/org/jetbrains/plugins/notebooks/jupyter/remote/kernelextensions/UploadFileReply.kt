package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * toString shows both handle and error.
 */
class UploadFileReply(
  val handle: String,
  val error: ErrorMessage?
) : JupyterKernelExtensionMessage() {
  override fun toString(): String = "UploadFileReply(handle='$handle', error=$error)"
}
