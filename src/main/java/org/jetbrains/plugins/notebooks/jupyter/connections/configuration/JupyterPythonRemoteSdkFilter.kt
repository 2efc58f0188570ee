package org.jetbrains.plugins.notebooks.jupyter.connections.configuration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.projectRoots.Sdk

/**
 * Extension point deciding which remote Python SDKs may be used as a Jupyter Server.
 */
interface JupyterPythonRemoteSdkFilter {

  /**
   * Return `true` if the Jupyter Server should be supported for [sdk].
   */
  fun sdkSupported(sdk: Sdk): Boolean

  companion object {
    /**
     * Implementations are registered under this ID in a plugin descriptor.
     */
    val EP = ExtensionPointName.create<JupyterPythonRemoteSdkFilter>("org.jetbrains.plugins.notebooks.jupyterPythonRemoteFilter")
  }
}
