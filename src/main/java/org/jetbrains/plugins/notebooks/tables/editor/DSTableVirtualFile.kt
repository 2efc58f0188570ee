package org.jetbrains.plugins.notebooks.tables.editor

import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.plugins.notebooks.tables.api.DSTableCommandExecutor
import org.jetbrains.plugins.notebooks.tables.api.DSTableOutputData

/** Tab name used when the output has no execution count. */
const val DEFAULT_EDITOR_TAB_NAME = "Out"

/** A table opened in its own editor tab, named after the output. */
class DSTableVirtualFile(
  name: String,
  val commandExecutor: DSTableCommandExecutor?,
  val outputData: DSTableOutputData?,
  val loadFullTable: Boolean,
) : LightVirtualFile(name)
