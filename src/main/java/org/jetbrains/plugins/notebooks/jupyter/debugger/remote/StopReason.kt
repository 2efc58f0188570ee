package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

/**
 * Why the kernel's debugger stopped a thread (the debug adapter's "stopped" reasons); passed on by ordinal.
 */
internal enum class StopReason {
  BREAKPOINT, STEP, EXCEPTION;

  companion object {
    /** -1 for a reason not listed here. */
    fun ordinalOf(reason: String?): Int = entries.firstOrNull { it.name.equals(reason, ignoreCase = true) }?.ordinal ?: -1
  }
}
