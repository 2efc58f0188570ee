/*
 * Request describing a file upload: handle, target path and untargz flag.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

class UploadFileRequest(
  val handle: String,
  val path: String,
  val untargz: Boolean,
) : JupyterKernelExtensionMessage()
