// Stand-in for the host IDE's API: (Python support) where a table command's result is read from (printed text or displayed data).
package com.jetbrains.python.debugger.pydev.tables

enum class CommandOutputType { STREAM, DISPLAY }
