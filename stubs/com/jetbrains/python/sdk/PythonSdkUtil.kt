// Stand-in for the host IDE's API: (Python support) the module's Python SDK and base folder.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module): Sdk? = ModuleRootManager.getInstance(module).sdk

  // The SDK here is always an interpreter on this machine.
  @JvmStatic fun isRemote(sdk: Sdk) = false
}

fun Module.getBasePath(): String? = project.basePath
