// Stand-in for the host IDE's API: a failure to start or run a process.
package com.intellij.execution

open class ExecutionException(message: String?) : Exception(message)
