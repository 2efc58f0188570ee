package org.jetbrains.plugins.notebooks.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode

/** A kernel spec as notebooks' metadata and the server's api/kernelspecs name it. */
interface JupyterKernelSpec {
  val displayName: String
  val language: String
  val name: String
  /** The spec's "metadata" object (e.g. "debugger": true), null when it has none. */
  val metadata: JsonNode?
}

data class JupyterKernelSpecBase(
  override val displayName: String,
  override val language: String,
  override val name: String,
  override val metadata: JsonNode? = null,
) : JupyterKernelSpec
