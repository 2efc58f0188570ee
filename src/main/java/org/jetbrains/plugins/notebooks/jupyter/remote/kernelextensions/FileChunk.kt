package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

/**
 * A file chunk from the JetBrains Kernel Extension.
 */
class FileChunk(val handle: String, val number: Int, val data: ByteArray, val final: Boolean) : JupyterKernelExtensionMessage() {
  /**
   * Prints only the data size, so chunk bytes stay out of log output.
   */
  override fun toString(): String {
    return "FileChunk(handle='$handle', number=$number, data.size=${data.size}, final=$final)"
  }
}
