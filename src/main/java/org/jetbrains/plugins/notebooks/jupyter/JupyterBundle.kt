package org.jetbrains.plugins.notebooks.jupyter

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.JupyterBundle") }

  // Like the IDE's bundles, a message without parameters is not run through MessageFormat (keeps "'").
  fun message(key: String, vararg params: Any?): String =
    bundle.getString(key).let { if (params.isEmpty()) it else MessageFormat.format(it, *params) }
}
