package org.jetbrains.plugins.notebooks.tables.api

interface DSSessionListener {
  /** The values behind the table may have changed: reload it. */
  fun frameChanged()

  /** The session that computes the table is gone. */
  fun sessionStopped()
}
