package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * Built with no originating request; toString shows both handle and error.
 */
class UploadFileReply(
  val handle: String,
  error: ErrorMessage?
) : JupyterKernelExtensionMessage(request = null) {
  val error = error

  override fun toString(): String = "UploadFileReply(handle='$handle', error=$error)"
}
