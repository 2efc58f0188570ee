/*
 * Chooses a Jupyter kernel spec for a module's Python SDK and returns null when the module has no
 * SDK or the SDK has no home path. Remote SDKs, managed-server connection settings, missing
 * connection parameters and non-local connections all skip the server query. In those cases a
 * generic Python 2 or Python 3 spec is picked from the SDK's language level. Only a local,
 * non-managed connection asks the Jupyter server for the kernel specs it reports for the SDK home
 * path and takes the first one, again falling back to the generic spec when none exist.
 */
package org.jetbrains.plugins.notebooks.jupyter.actions

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.flavors.PythonSdkFlavor
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.getConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.isLocal
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.getProjectInterpreterKernelSpecs
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpec
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterKernelSpecBase

fun getMostSuitableKernelSpec(module: Module): JupyterKernelSpec? {
  val sdk = PythonSdkUtil.findPythonSdk(module) ?: return null
  val sdkHomePath = sdk.homePath ?: return null

  if (PythonSdkUtil.isRemote(sdk)) return getKernelSpecForPythonSdk(sdk)

  val connectionSettings = JupyterConnectionParametersSettings
    .getInstance(module.project)
    .getConnectionParametersForModule(module)

  if (connectionSettings is ManagedServerJupyterModuleConnectionSettings) return getKernelSpecForPythonSdk(sdk)

  val connectionParameters = connectionSettings.getConnectionParameters(module) ?: return getKernelSpecForPythonSdk(sdk)
  if (!connectionParameters.isLocal()) return getKernelSpecForPythonSdk(sdk)

  // Reached only for local connection parameters under non-managed settings.
  val server = JupyterServers.getInstance().getServer(connectionParameters)
  return server.getProjectInterpreterKernelSpecs(sdkHomePath).firstOrNull()
         ?: getKernelSpecForPythonSdk(sdk)
}

/**
 * Returns null when the SDK flavor or its language level cannot be determined; any level that is
 * not Python 2 maps to the Python 3 spec.
 */
private fun getKernelSpecForPythonSdk(sdk: Sdk): JupyterKernelSpec? {
  return PythonSdkFlavor.getFlavor(sdk)?.getLanguageLevel(sdk)?.let {
    if (it.isPython2) getPython2KernelSpec() else getPython3KernelSpec()
  }
}

private fun getPython2KernelSpec(): JupyterKernelSpec = JupyterKernelSpecBase("Python 2", "python", "python2")

/**
 * Public, unlike the Python 2 variant, so it can be used outside this file.
 */
fun getPython3KernelSpec(): JupyterKernelSpec = JupyterKernelSpecBase("Python 3", "python", "python3")
