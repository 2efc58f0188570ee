/*
 * Supplies pandas DataFrame column names for code completion. For Jupyter files it reads the
 * notebook's runtime variables through JupyterRuntimeEnvService and picks out the DataFrame
 * values. For any other file type, both canComplete and getInformationFromRuntime delegate to the
 * Python console implementation. Completion in a notebook is refused when the file is not backed
 * or is running under the debugger.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.project.Project
import com.jetbrains.python.console.completion.PandasColumnNameRetrievalService
import com.jetbrains.python.console.completion.PyPandasColumnNameRetrievalService
import com.jetbrains.python.console.completion.selectDataFrameDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.JupyterFileType
import org.jetbrains.plugins.notebooks.jupyter.actions.isUnderDebugger

class DsPandasColumnNameRetrievalService(val project: Project) : PandasColumnNameRetrievalService {
  /**
   * Looked up once at construction; if the service is missing, construction fails with an
   * IllegalStateException naming the project and class loader.
   */
  private val service: JupyterRuntimeEnvService = checkNotNull(project.getService(JupyterRuntimeEnvService::class.java)){
    "Cannot find service ${JupyterRuntimeEnvService::class.java.name} in $project (classloader=${JupyterRuntimeEnvService::class.java.classLoader})"
  }
  private val consoleDelegate = PyPandasColumnNameRetrievalService(project)

  /**
   * Null when the completion file has no virtual file or that file is not a backed notebook file.
   */
  private fun CompletionParameters.getBackedVirtualFile(): BackedNotebookVirtualFile? =
    originalFile.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

  override fun canComplete(parameters: CompletionParameters): Boolean {
    return if (parameters.originalFile.virtualFile.fileType is JupyterFileType){
      val notebookVirtualFile = parameters.getBackedVirtualFile() ?: return false

      if (isUnderDebugger(project, notebookVirtualFile)) return false
      return true
    }
    else {
      consoleDelegate.canComplete(parameters)
    }
  }

  override fun getInformationFromRuntime(parameters: CompletionParameters): Map<String, DataFrameDebugValue>? {
    if (parameters.originalFile.virtualFile.fileType is JupyterFileType){
      // A missing backed file, missing variables or an empty list all yield an empty map rather
      // than null.
      val notebookVirtualFile = parameters.getBackedVirtualFile() ?: return emptyMap()
      val valuesEnv = service.getXValueChildrenList(notebookVirtualFile) ?: return emptyMap()
      if (valuesEnv.size() == 0) return emptyMap()
      return selectDataFrameDebugValue(valuesEnv)
    }
    else {
      return consoleDelegate.getInformationFromRuntime(parameters)
    }
  }
}
