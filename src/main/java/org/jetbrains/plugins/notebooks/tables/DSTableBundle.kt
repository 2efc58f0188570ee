/*
 * Reads strings from the messages.DSTableBundle resources, loaded on the first lookup; an unknown
 * key throws.
 */
package org.jetbrains.plugins.notebooks.tables

import java.util.ResourceBundle

object DSTableBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.DSTableBundle") }

  fun getMessage(key: String): String = bundle.getString(key)
}
