/*
 * Shares one logger among the remote copy and paste code.
 */
package org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers

import com.intellij.openapi.diagnostic.Logger

object JupyterRemoteCopyPasteLog {
  val LOG: Logger = Logger.getInstance(JupyterRemoteCopyPasteLog::class.java)
}
