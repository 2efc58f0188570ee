// Stand-in for the host IDE's API: gives the debugger's expression editors their language.
package com.intellij.xdebugger.evaluation

abstract class XDebuggerEditorsProvider
