/*
 * Looks up remote-connection messages from their resource bundle, formatting only when parameters
 * are given.
 */
package org.jetbrains.plugins.notebooks.jupyter

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterRemoteBundle {
  /**
   * Loaded on first message.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.JupyterRemoteBundle") }

  fun message(key: String, vararg params: Any?): String =
    bundle.getString(key).let { if (params.isEmpty()) it else MessageFormat.format(it, *params) }
}
