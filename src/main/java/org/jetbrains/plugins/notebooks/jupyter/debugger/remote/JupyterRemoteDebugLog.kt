/*
 * A single logger that the remote debugger classes write to.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.intellij.openapi.diagnostic.Logger

internal object JupyterRemoteDebugLog {
  val LOG: Logger = Logger.getInstance(JupyterRemoteDebugLog::class.java)
}
