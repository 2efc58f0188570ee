package org.jetbrains.plugins.notebooks.jupyter.debugger.remote

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

/**
 * A value the kernel's debugger reported: [variablesReference] names its children (0: none), [parentReference] the
 * container it is in (for setting it).
 */
internal class JupyterRemotePyDebugValue(
  name: String,
  type: String?,
  value: String,
  val variablesReference: Int,
  val parentReference: Int,
  frameAccessor: PyFrameAccessor,
) : PyDebugValue(name, type, null, value, variablesReference > 0, false, null, frameAccessor)
