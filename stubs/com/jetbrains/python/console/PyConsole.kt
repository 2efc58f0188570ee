// Stand-in for the host IDE's API: (Python support) the Python console's kind (for its history) and markers.
package com.jetbrains.python.console

import com.intellij.execution.console.ConsoleRootType
import com.intellij.openapi.util.Key
import com.jetbrains.python.parsing.console.PythonConsoleData

object PyConsoleRootType : ConsoleRootType("py") {
  @JvmStatic fun getInstance() = this
}

object PyConsoleUtil {
  @JvmField val PYTHON_CONSOLE_DATA = Key.create<PythonConsoleData>("python-console-data")
}

object PythonConsoleView {
  @JvmField val CONSOLE_KEY = Key.create<Boolean>("PYDEV_CONSOLE_KEY")
}
