/*
 * Runs Variables View commands against a Python notebook and joins their text output. Each command
 * is wrapped in a JupyterVarsResultWaiter and run on a two-thread pool. The caller waits for each
 * command before submitting the next, so outputs come back in command order. The class is a
 * project service, obtained through getInstance and disposed with the project, which stops the
 * pool.
 */
package org.jetbrains.plugins.notebooks.jupyter.variables

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.pydev.tables.CommandOutputType
import java.lang.invoke.MethodHandles
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.editor.isPythonNotebook
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

class JupyterVarsCommandExecutor(private val project: Project): Disposable {
    private val executorService: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Synchronized, so concurrent callers are served one at a time. Any failure is logged or
     * ignored, and the result is then an empty string, dropping output already gathered.
     */
    @Synchronized
    fun executeCommands(
        commands: List<String>,
        notebookVirtualFile: VirtualFile,
        cell: JupyterPsiCell,
        outputType: CommandOutputType = CommandOutputType.STREAM
    ): String {
        return try {
            if (commands.isEmpty()) return ""

            // The notebook type check reads IDE model data, so it runs inside a read action.
            val isPythonNotebook = ReadAction.compute<Boolean, RuntimeException> {
                isPythonNotebook(notebookVirtualFile)
            }

            if (isPythonNotebook) {
                val result = StringBuilder()
                commands.forEach {
                    // Each command may block for up to TIMEOUT seconds, so three slow commands can
                    // keep the caller waiting up to 180 seconds.
                    result.append(executorService.submit(Callable {
                        // If the project was closed in the meantime, that command yields empty
                        // output instead of running.
                        if (project.isDisposed) return@Callable ""
                        JupyterVarsResultWaiter(project, cell, notebookVirtualFile, it).executeAndGetOutput(
                            outputType,
                            logTimeoutError = true,
                            options = JupyterExecutionTask.Options.silentExecution()
                        )
                    }).get(TIMEOUT, TimeUnit.SECONDS))
                }
                result.toString()
            } else {
                ""
            }
        } catch (e : TimeoutException) {
            LOG.error("Variables View timeout error for commands: $commands")
            ""
        } catch (e: ExecutionException) {
            // Failures inside the task arrive wrapped. A JupyterExecutionException from execution
            // is only warned about, while any other cause is reported as an error.
            val cause = e.cause
            if (cause is JupyterExecutionException) {
                LOG.warn(e)
            } else {
                LOG.error(e)
            }
            ""
        } catch (e: ProcessCanceledException) {
            ""
        } catch (e: Exception){
            // Cancellation is caught before this general handler, so it returns silently instead
            // of being logged.
            LOG.error(e)
            ""
        }
    }

    override fun dispose() {
        // shutdownNow interrupts running tasks and drops queued ones. Later submissions are
        // rejected, and that exception ends in the general handler with an empty result.
        executorService.shutdownNow()
    }

    companion object {
        val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

        /**
         * A per-command wait, not a limit on the whole call.
         */
        const val TIMEOUT = 60L // seconds

        fun getInstance(project: Project): JupyterVarsCommandExecutor = project.getService(JupyterVarsCommandExecutor::class.java)
    }
}
