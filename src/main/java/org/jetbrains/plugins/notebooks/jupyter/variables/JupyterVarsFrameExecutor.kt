/*
 * Runs Python commands in a notebook's kernel and turns the pydev protocol text they print into
 * debugger values. Commands go through the project's shared command executor and run against a
 * cell found in the notebook file. The parse methods each take that raw output: frame listings
 * become child lists, a single expression becomes one value, an array slice becomes a chunk, and
 * async requests are answered through callbacks. A top-level DataFrame value triggers a second
 * command to fetch its pandas column information. Failures differ by method: frame parsing logs
 * and returns null, value and array parsing throw, and async parsing reports an error to every
 * callback.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables

import com.fasterxml.jackson.core.JsonProcessingException
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.console.completion.collectParentReferences
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.ProtocolParser
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import java.lang.invoke.MethodHandles
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionException

class JupyterVarsFrameExecutor(
  val notebookProject: Project,
  val notebookFile: VirtualFile) {

  /**
   * Obtained once per instance from the project, so all commands from this executor share the
   * project's command executor.
   */
  private val commandExecutor = JupyterVarsCommandExecutor.getInstance(notebookProject)

  /**
   * The commands run in the context of whichever cell findAnyCell returns for the notebook.
   */
  fun executeCommands(commands: List<String>): String =
    commandExecutor.executeCommands(commands, notebookFile, findAnyCell(notebookFile, notebookProject))

  fun executeCommand(command: String): String =
    executeCommands(listOf(command))


  fun parseFrameVars(result: String, parentValue: PyDebugValue?, frameAccessor: PyFrameAccessor): XValueChildrenList? {
    if (result.isEmpty()) {
      LOG.warn("Failed to load Jupyter variables: result is empty")
      return null
    }

    try {
      val values = ProtocolParser.parseValues(result, frameAccessor)
      val variables = XValueChildrenList(values.size)
      for (value in values) {
        if (parentValue != null)
          value.setParent(parentValue)
        // Only a DataFrame whose parent is not itself a DataFrame gets its columns fetched. Each
        // such value costs one extra blocking command round trip while the list is built.
        if (value is DataFrameDebugValue && parentValue !is DataFrameDebugValue) {
          val dfReference = collectParentReferences(parentValue, value)
          // The reference returned by collectParentReferences for the parent and value is what the
          // column-extraction command is built from.
          val columnsCommand = DataFrameDebugValue.commandExtractPandasColumns(dfReference, false)
          val additionalInformation = executeCommand(columnsCommand)
          val columns = try {
            jackson.readValue(
              additionalInformation,
              DataFrameDebugValue.InformationColumns::class.java
            )
          } catch (err: JsonProcessingException) {
            // The raw response goes into the exception and an attachment so the unparsable text
            // can be inspected in the log.
            throw RuntimeExceptionWithAttachments(
              "Parse additional information about DataFrame debug value, result: $additionalInformation",
              err,
              Attachment("response.json", additionalInformation)
            )
          }

          value.setColumns(columns)
        }

        value.setFrameAccessor(frameAccessor)
        variables.add(value.getVisibleName(), value)
      }
      return variables
    } catch (e: Exception) {
      LOG.warn("Failed to load Jupyter variables: $result")
    }
    return null
  }

  fun parseVar(result: String, frameAccessor: PyFrameAccessor): PyDebugValue =
    if (result.isEmpty()) throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.evaluate.expression", result))
    else try {
      ProtocolParser.parseValue(result, frameAccessor)
    }
    catch (e: Exception) {
      // The message carries the raw result, and the original parse exception is not attached as a
      // cause.
      throw Exception("Failed to evaluate expression: $result")
    }

  fun parseArrayChunk(result: String, varName: String, frameAccessor: PyFrameAccessor): ArrayChunk =
    if (result.isEmpty()) throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.load.variable", varName))
    else try {
      ProtocolParser.parseArrayValues(result, frameAccessor)
    }
    catch (_: Exception) {
      throw Exception("Failed to load array: $result")
    }

  fun parseAsyncValues(
    result: String,
    vars: List<out PyFrameAccessor.PyAsyncValue<String>>,
    frameAccessor: PyFrameAccessor,
  ) {
    try {
      val debugValues = ProtocolParser.parseValues(result, frameAccessor)
      // Parsed values are matched to vars by position, so the command output must list values in
      // the same order as vars.
      for (index in debugValues.indices) {
        val resultValue = debugValues[index]
        vars[index].callback.ok(resultValue.getValue())
      }
    }
    catch (_: Exception) {
      // Any parse failure fails every pending request with the raw result as the message.
      for (v in vars) v.callback.error(PyDebuggerException(result))
    }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }
}
