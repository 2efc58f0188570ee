package org.jetbrains.plugins.notebooks.tables.api

import com.jetbrains.python.debugger.pydev.TableCommandType
import com.jetbrains.python.debugger.pydev.tables.CommandOutputType

/** Runs table commands where the table's value lives (a notebook's kernel). */
interface DSTableCommandExecutor {
  /** Whether the runtime shows rich display data (so a command may `display(...)` a frame). */
  val isDisplaySupported: Boolean

  fun executeCommand(command: String, type: TableCommandType, outputType: CommandOutputType): String

  fun addSessionListener(listener: DSSessionListener)
  fun removeSessionListener(listener: DSSessionListener)
}
