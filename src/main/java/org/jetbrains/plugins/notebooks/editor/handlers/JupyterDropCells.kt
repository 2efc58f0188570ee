package org.jetbrains.plugins.notebooks.editor.handlers

import java.io.File

internal fun File.isCsvFile(): Boolean = extension.equals("csv", ignoreCase = true)

/**
 * One new code cell reading the CSV file at [path] with pandas. It is inserted at the end of a cell's last line, so
 * it starts with a line break and then its `#%%` marker.
 */
internal fun cellTextFor(path: String): String = "\n#%%\nimport pandas as pd\npd.read_csv(\"$path\")"
