// Stand-in for the host IDE's API: (Python support) the Python language.
package com.jetbrains.python

import com.intellij.lang.Language

object PythonLanguage : Language("Python") {
  @JvmStatic fun getInstance() = this
}
