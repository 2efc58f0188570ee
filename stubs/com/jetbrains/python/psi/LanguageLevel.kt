// Stand-in for the host IDE's API: (Python support) a Python version ("3.11").
package com.jetbrains.python.psi

class LanguageLevel(private val version: String) {
  val isPython2 get() = version.startsWith("2.")
}
