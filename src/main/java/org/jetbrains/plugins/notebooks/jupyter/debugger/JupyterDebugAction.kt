/*
 * Starts a debugger for one Jupyter code cell and then runs that cell through the kernel.
 * actionPerformed checks the project, editor, cell, interval pointer and file, refreshes cell
 * positions, brackets the work with debugInSessionStarted and debugInSessionFinished for the
 * notebook's session path, and asks a debug runner to create the session. executeCell then chains
 * four kernel requests on the session manager's executor: set the latest cell id, enable tracing,
 * run the cell source, and disable tracing. After the chain it ends the session mark, stops a
 * still-connected process and calls executeAfterCell.
 */
package org.jetbrains.plugins.notebooks.jupyter.debugger

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.xdebugger.XDebugSession
import java.lang.invoke.MethodHandles
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.core.api.getNotebookEditor
import org.jetbrains.plugins.notebooks.editor.getIntervalPointer
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionBase
import org.jetbrains.plugins.notebooks.jupyter.actions.getCellType
import org.jetbrains.plugins.notebooks.jupyter.actions.getJupyterCell
import org.jetbrains.plugins.notebooks.jupyter.actions.getVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.showWarningIfUnderDebugger
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionException
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.jetbrains.plugins.notebooks.jupyter.connections.ui.JupyterErrorReporter
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterDebugRunnerProvider
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

class JupyterDebugAction private constructor() : JupyterEditorActionBase() {
    override fun actionPerformed(event: AnActionEvent) {
        // Flush unsaved editor changes to disk before debugging.
        FileDocumentManager.getInstance().saveAllDocuments()

        // A missing or disposed project ends the action silently, before any session state is
        // touched.
        val project = event.project ?: return
        if (project.isDisposed) {
            return
        }

        val dataContext = event.dataContext
        val editor = getNotebookEditor(dataContext) ?: return

        // Each lookup returns early on null, so nothing starts unless the cell, its pointer and
        // its virtual file all resolve.
        val jupyterCell = event.getJupyterCell() ?: return
        val cellPointer = editor.getIntervalPointer(jupyterCell) ?: return
        val notebookVirtualFile = jupyterCell.getVirtualFile() ?: return

        // takeIf yields null for any type other than CODE, so the action does nothing on those
        // cells.
        event.getCellType().takeIf { it == JupyterCellType.CODE } ?: return

        // If the helper returns true, the action stops here and no new session is started.
        if (showWarningIfUnderDebugger(project, jupyterCell))
            return

        // Positions are refreshed before the runner creates the session.
        JupyterDebugCellIdManager.getInstance(project).updatePositions(project, notebookVirtualFile, jupyterCell)
        val sessionPath = JupyterCellExecutionManager.getSessionPath(notebookVirtualFile)
        // The finally block calls debugInSessionFinished for the same path whether or not creation
        // throws. Execution errors are shown to the user, and any other exception is only logged.
        try {
            JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(sessionPath)
            val debugRunner = JupyterDebugRunnerProvider.getSuitableDebugRunner(project, notebookVirtualFile)
            debugRunner.createDebugSession(project, jupyterCell, cellPointer, debugRunner.getConnectionNotifier())
        }
        catch (e: JupyterExecutionException) {
            JupyterErrorReporter.displayAndLogError(project, e)
        } catch (e: Exception) {
            LOG.error(e)
        } finally {
            JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
        }
    }

    companion object {
        val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

        /**
         * Returns as soon as the chain is scheduled and does not hand back the future, so callers
         * cannot wait on it. It returns silently when the session's process is not a
         * JupyterDebugProcess.
         */
        fun executeCell(
                project: Project,
                jupyterCell: JupyterPsiCell,
                cellPointer: NotebookIntervalPointer,
                debugSession: XDebugSession,
                output: OutputConsumer?) {
            val process = debugSession.debugProcess as? JupyterDebugProcess ?: return
            process.latestExecutedCell = jupyterCell to cellPointer

            val cellId = JupyterDebugCellIdManager.getInstance(project).generateCellId(jupyterCell)
            val executorService = JupyterDebugSessionManager.getInstance(project).executorService
            // This return leaves latestExecutedCell already set.
            val notebookFile = JupyterCellExecutionManager.getJupyterBackedVirtualFile(jupyterCell) ?: return
            val sessionPath = JupyterCellExecutionManager.getSessionPath(notebookFile)
            // Each stage starts only after the previous one completes. If a stage throws, the
            // future completes exceptionally and every later stage is skipped, including the
            // cleanup in thenAccept.
            val future = CompletableFuture.supplyAsync(
                {
                    // Sends the generated cell id to the kernel before tracing is enabled.
                    JupyterMessageResultWaiter(project, jupyterCell, notebookFile, JupyterDebugProcess.setLatestCellIdCommand(cellId), output).executeAndWait(logTimeoutError = true, JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, cellPointer, isRunAll = false, requestFocus = true, displayOutput = true, isCancellable = true))
                },
                executorService,
            ).thenApply {
                JupyterMessageResultWaiter(project, jupyterCell, notebookFile, JupyterDebugProcess.enableTracingCommand(project, notebookFile), output).executeAndWait(logTimeoutError = true, JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, cellPointer, isRunAll = false, requestFocus = true, displayOutput = true, isCancellable = true))
            }.thenApply {
                // The cell source itself runs without a timeout warning, cannot be cancelled and
                // does not take focus, unlike the helper commands around it.
                JupyterMessageResultWaiter(project, jupyterCell, notebookFile, replaceFirstEmptyLine(jupyterCell), output).executeAndWait(logTimeoutError = false, JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, cellPointer, isRunAll = false, requestFocus = false, displayOutput = true, isCancellable = false))
            }.thenApply {
                // Disable tracing only while the debug process is still connected.
                if (process.isConnected) {
                    // displayOutput is false, so output from this helper command is not shown.
                    JupyterMessageResultWaiter(project, jupyterCell, notebookFile, JupyterDebugProcess.disableTracingCommand(), output).executeAndWait(logTimeoutError = true, JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG, cellPointer, isRunAll = false, requestFocus = true, displayOutput = false, isCancellable = true))
                }
            }.thenAccept {
                // Runs whether or not the process is still connected.
                JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
                if (process.isConnected) {
                    process.stop()

                    ApplicationManager.getApplication().runReadAction {
                        // Called inside a read action.
                        JupyterCellExecutionManager.getInstance(project).cellExecutionFinished(notebookFile)
                    }
                }
                // Called in every completed chain, connected or not.
                process.executeAfterCell()
            }
        }

        /**
         * The prefix is added inside the first line and separators are kept, so the line count
         * does not change. For example, "\nx = 1\n" splits into ["\n", "x = 1\n"] and becomes "#
         * pydev_debug_cell\nx = 1\n". A first line that holds any non-blank text is returned
         * unchanged.
         */
        private fun replaceFirstEmptyLine(cell: JupyterPsiCell): String {
            // Reads the source under a read action because this runs on an executor thread.
            val source = ReadAction.compute<String, RuntimeException> { cell.source.text }
            val lines = StringUtil.splitByLinesKeepSeparators(source)
            if (lines.isNotEmpty() && lines[0].isBlank()) {
                lines[0] = DEBUG_PREFIX + lines[0]
            }

            return lines.joinToString(separator = "")
        }

        /**
         * Begins with "#", so the inserted text stays a comment in Python cell code.
         */
        private const val DEBUG_PREFIX = "# pydev_debug_cell"
    }
}
