/*
 * Lists a directory's entries on the notebook kernel for path completion, mapping each name to
 * whether it is a file. The path is base64-encoded and placed into a Python snippet. The snippet
 * runs through JupyterVarsCommandExecutor only when a session exists and its kernel is idle, and
 * its printed JSON is parsed with jackson. No session or a non-idle kernel gives an empty map.
 * Output that is not JSON raises an exception carrying the raw response.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.fasterxml.jackson.core.JsonProcessingException
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.Base64
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterStatusMessage
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.jupyter.variables.JupyterVarsCommandExecutor

class JupyterPathFolderNameRetrievalServiceImpl(private val project: Project) : JupyterPathFolderNameRetrievalService {
  /**
   * Base64 output has no quotes or newlines, so any path fits inside the snippet's single-quoted
   * literal.
   */
  private val encoder = Base64.getEncoder()

  private fun isKernelReady(project: Project, virtualFile: VirtualFile): Boolean {
    val jupyterSession = JupyterRuntimeService.getInstance(project).getSession(virtualFile)
    // Only the IDLE state counts as ready. A missing session or kernel client compares as null and
    // yields false.
    return jupyterSession?.kernelClient?.executionState == JupyterStatusMessage.JupyterExecutionState.IDLE
  }

  override fun getFoldersFiles(cell: JupyterPsiCell, notebookVirtualFile: VirtualFile, rootPathName: String): Map<String, Boolean> {
    // For example, data encodes to ZGF0YQ==, which the snippet decodes back as UTF-8.
    val encoded = encoder.encodeToString(rootPathName.toByteArray(Charsets.UTF_8))

    JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return emptyMap()

    if (!isKernelReady(project, notebookVirtualFile)) {
      return emptyMap()
    }
    val response = JupyterVarsCommandExecutor.getInstance(project)
      .executeCommands(listOf(EXTRACT_PATH_NAMES_CODE.format(encoded)), notebookVirtualFile, cell)
    // When the snippet fails it prints a traceback instead of JSON. Parsing then fails here, and
    // the response is attached to the thrown exception.
    val jsonResponse = try {
      jackson.readValue(response, Map::class.java)
    }
    catch (err: JsonProcessingException) {
      throw RuntimeExceptionWithAttachments("Remote path completion: incorrect python script call for $rootPathName (with error $response)",
                                            err,
                                            Attachment("response.json", response))
    }
    // A response without a files key yields an empty map.
    return jsonResponse["files"] as Map<String, Boolean>? ?: emptyMap()
  }

  companion object {
    // Python snippet that prints, as JSON, the entries of a base64-encoded directory path mapped to whether each one is a file
    private val EXTRACT_PATH_NAMES_CODE = """
    |
    |try:
    |    print(__import__('json').dumps({"files": {f: __import__('os.path').path.isfile(__import__('os.path').path.join(p, f))
    |    for p in [__import__('base64').b64decode('%s').decode('utf-8')] for f in __import__('os').listdir(p)}}))
    |except Exception as e:
    |    __import__('traceback').print_exc(file=__import__('sys').stdout)
    |""".trimMargin()
  }
}
