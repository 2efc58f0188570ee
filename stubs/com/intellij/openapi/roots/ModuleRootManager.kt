// Stand-in for the host IDE's API: ModuleRootManager (the module's SDK: the Python at system property python.sdk.home).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object ModuleRootManager {
  val sdk = object : Sdk {
    override val homePath: String = System.getProperty("python.sdk.home", "/usr/bin/python3")
  }

  fun getInstance(module: Module) = this
}
