package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * A file chunk acknowledge from the JetBrains Kernel Extension.
 */
class FileChunkAck(val handle: String, val number: Int, val error: ErrorMessage?) : JupyterKernelExtensionMessage() {
  /**
   * The nested error prints as null when the ack carries none.
   */
  override fun toString(): String {
    return "FileChunkAck(handle='$handle', number=$number, error=$error)"
  }
}
