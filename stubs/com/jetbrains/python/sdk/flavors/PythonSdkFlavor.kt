// Stand-in for the host IDE's API: (Python support) the kind of Python interpreter (CPython), asked for its version.
package com.jetbrains.python.sdk.flavors

import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.psi.LanguageLevel

class PythonSdkFlavor private constructor() {
  // Runs the interpreter; null when it cannot be run.
  fun getLanguageLevel(sdk: Sdk): LanguageLevel? = runCatching {
    val process = ProcessBuilder(sdk.homePath!!, "-c", "import sys; print('%d.%d' % sys.version_info[:2])").start()
    val output = process.inputStream.bufferedReader().readText().trim()
    if (process.waitFor() == 0) LanguageLevel(output) else null
  }.getOrNull()

  companion object {
    private val CPYTHON = PythonSdkFlavor()

    @JvmStatic fun getFlavor(sdk: Sdk) = if (sdk.homePath != null) CPYTHON else null
  }
}
