// Stand-in for the host IDE's API: (Python support) how a Python console's input is parsed.
package com.jetbrains.python.parsing.console

class PythonConsoleData {
  var isIPythonEnabled = false
}
