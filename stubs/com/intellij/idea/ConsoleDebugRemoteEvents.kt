// Stand-in for the host IDE's API: the launcher's events for the console, the debugger, kernel upload and remote copy.
package com.intellij.idea

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import java.io.File
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.asBufferedOutputStream
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterServers
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionManager
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.jupyterConsole.JupyterConsoleService
import org.jetbrains.plugins.notebooks.jupyter.jupyterConsole.JupyterConsoleView
import org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions.JupyterKernelExtensionProvider
import org.jetbrains.plugins.notebooks.jupyter.remote.JupyterRemotePath
import org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions.uploadTarGz
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteCompositeNode
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.JupyterRemoteFileNode
import org.jetbrains.plugins.notebooks.jupyter.ui.remote.providers.SingleRemoteItemToLocalDirCommand
import org.jetbrains.plugins.notebooks.jupyter.editor.getCellPositionForJupyterCell
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

internal fun consoleDebugRemoteEvents(): Map<String, (LauncherContext, String) -> Unit> = mapOf(
  // `upload <local file or folder> <remote path>`: as a caller of the kernel extension does, on the notebook's session.
  "upload" to { context, args -> upload(context, args.substringBefore(' '), args.substringAfter(' ').trim()) },
  // `console`: the IDE's open-console action on the notebook; prints the history once its first cell has run.
  "console" to { context, _ -> openConsole(context) },
  // `console-exec <code>`: the code typed into the console's input and executed (Enter).
  "console-exec" to { context, code -> consoleExec(context, code) },
  // `breakpoint <cell index> <line in cell, from 1>`: a line breakpoint as the editor's gutter click sets it.
  "breakpoint" to { context, args -> breakpoint(context, args) },
  "debug-step" to { context, _ -> debugCommand(context) { it.stepOver() } },
  "debug-resume" to { context, _ -> debugCommand(context) { it.resume() } },
  // `debug-frame`: the stopped position and the top frame's variables, as the debugger's frame view shows them.
  "debug-frame" to { context, _ -> debugFrame(context) },
  // `copy-remote <path on the server> <local folder> <new name>`: the IDE's paste of a node of the configured server's
  // file tree (a path ending in "/" is a folder node). A full URL names a server that is not configured.
  "copy-remote" to { context, args -> copyRemote(context, args) },
)

private fun <T> onEdt(block: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

private fun upload(context: LauncherContext, localPath: String, remotePath: String) {
  val notebook = BackedNotebookVirtualFile(context.notebookFile)
  val session = JupyterRuntimeService.getInstance(context.project).getOrCreateSession(notebook)
  val local = File(localPath)
  runBlocking {
    val extension = JupyterKernelExtensionProvider.getInstance(context.project)
                      .provide(session, JupyterCellExecutionManager.getSessionPath(notebook))
                    ?: return@runBlocking context.out("upload: no kernel extension")
    context.out("upload: kernel extension @${Integer.toHexString(System.identityHashCode(extension))}")
    if (local.isDirectory) {
      extension.uploadTarGz(remotePath) { addDirectory("", local) }
    }
    else {
      val (channel, finished) = extension.startUpload(remotePath)
      withContext(Dispatchers.IO) {
        channel.asBufferedOutputStream(128 * 1024).use { out -> local.inputStream().use { it.copyTo(out) } }
      }
      finished.await()
    }
    context.out("upload: $localPath -> $remotePath done")
  }
}

private var console: JupyterConsoleView? = null

private fun openConsole(context: LauncherContext) {
  val view = onEdt { service<JupyterConsoleService>().openConsole(context.project, context.notebookFile) }
  console = view
  context.out("console: ${view.getContent().displayName}")
  printHistory(context, view, 0)
}

private fun consoleExec(context: LauncherContext, code: String) {
  val view = console ?: return context.out("console-exec: no console (use `console` first)")
  val history = view.tempNotebookVirtualFile!!
  val before = onEdt {
    val count = getNotebook(history).cells.size
    WriteCommandAction.runWriteCommandAction(context.project) { view.consoleEditor.document.setText(code) }
    view.myJupyterConsoleActionHandler.runExecuteAction()
    count
  }
  printHistory(context, view, before)
}

// Waits for the history's cells to run, then prints those from [from] on with their outputs.
private fun printHistory(context: LauncherContext, view: JupyterConsoleView, from: Int) {
  val history = view.tempNotebookVirtualFile!!
  val deadline = System.currentTimeMillis() + 300_000
  while (onEdt { getNotebook(history).cells.any { it.isExecuting } } && System.currentTimeMillis() < deadline) Thread.sleep(100)
  waitForIdleKernel(context, deadline)
  repeat(3) { onEdt {} }
  val cells = onEdt { getNotebook(history).cells.toList() }
  if (cells.size <= from) context.out("console: no new cell")
  cells.drop(from).forEachIndexed { i, cell ->
    context.out("console [${from + i}] In [${cell.executionCount ?: " "}]: ${cell.source.toString().replace("\n", "\\n")}")
    cell.outputs?.json?.forEach { output -> context.out(outputText(output).trimEnd().prependIndent("    | ")) }
  }
}

private fun outputText(output: JsonNode): String = when (output["output_type"]?.asText()) {
  "stream" -> output["text"].joinToString("") { it.asText() }
  "error" -> output["ename"].asText() + ": " + output["evalue"].asText()
  else -> output["data"]?.get("text/plain")?.let { data -> if (data.isArray) data.joinToString("") { it.asText() } else data.asText() }
          ?: output["output_type"].asText()
}.replace(Regex("\u001B\\[[0-9;]*m"), "")

private fun breakpoint(context: LauncherContext, args: String) {
  val (cell, lineInCell) = args.trim().split(Regex("\\s+")).map { it.toInt() }
  val line = onEdt {
    val psiCell = PsiManager.getInstance(context.project).findFile(context.notebookFile)!!.children.filterIsInstance<JupyterPsiCell>()[cell]
    getCellPositionForJupyterCell(context.notebookFile, psiCell)!!.start.line + lineInCell - 1
  }
  val breakpoint = XDebuggerManager.getInstance(context.project).breakpointManager.addLineBreakpoint(BackedNotebookVirtualFile(context.notebookFile), line)
  context.out("breakpoint: $breakpoint")
}

private fun currentSession(context: LauncherContext): XDebugSession? =
  XDebuggerManager.getInstance(context.project).currentSession?.takeUnless { it.isStopped }

// Hands the command to the session, then waits until the program stops again or the session ends.
private fun debugCommand(context: LauncherContext, command: (XDebugSession) -> Unit) {
  val session = currentSession(context) ?: return context.out("debug: no session")
  command(session)
  waitForDebugger(context, session)
}

private fun waitForDebugger(context: LauncherContext, session: XDebugSession) {
  val deadline = System.currentTimeMillis() + 120_000
  while (!session.isSuspended && !session.isStopped && System.currentTimeMillis() < deadline) Thread.sleep(100)
  repeat(3) { onEdt {} }
  context.out(if (session.isStopped) "debug: session ended" else if (session.isSuspended) "debug: suspended" else "debug: running")
}

// After the Debug action the session may not have stopped yet: waits for that first.
private fun debugFrame(context: LauncherContext) {
  val session = currentSession(context) ?: return context.out("debug-frame: no session")
  waitForDebugger(context, session)
  if (!session.isSuspended) return
  val frame = session.currentStackFrame ?: return context.out("debug-frame: no frame")
  context.out("debug-frame: at ${frame.sourcePosition}")
  val children = CompletableFuture<XValueChildrenList>()
  frame.computeChildren(XCompositeNode { list, _ -> children.complete(list) })
  val list = children.get(60, TimeUnit.SECONDS)
  for (i in 0 until list.size()) {
    var shown = ""
    list.getValue(i).computePresentation(XValueNode { _, type, value, _ -> shown = "$value ($type)" })
    context.out("  ${list.getName(i)} = $shown")
  }
}

private fun copyRemote(context: LauncherContext, args: String) {
  val (path, localFolder, newName) = args.trim().split(Regex("\\s+"))
  val (parameters, remotePath) = if (path.startsWith("http://") || path.startsWith("https://")) {
    val uri = URI(path)
    JupyterConnectionParameters(JupyterConnectionParameters.Location(URI(uri.scheme, uri.authority, "/", null, null)), null) to uri.path
  }
  else {
    val settings = JupyterConnectionParametersSettings.getInstance(context.project)
    val url = settings.serverUrl ?: return context.out("copy-remote: no configured server (use `server <url> <token>`)")
    // The tree lists the configured server through its connection.
    JupyterConnectionParameters(JupyterConnectionParameters.Location(URI(url)), settings.serverToken)
      .also { JupyterServers.getInstance().getServer(it) } to path
  }
  val node = JupyterRemotePath(parameters, remotePath.trim('/')).let {
    if (remotePath.endsWith("/")) JupyterRemoteCompositeNode(it) else JupyterRemoteFileNode(it)
  }
  val directory = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(File(localFolder).absoluteFile.toPath())
                    ?.let { onEdt { PsiManager.getInstance(context.project).findDirectory(it) } }
                  ?: return context.out("copy-remote: no folder $localFolder")
  val command = SingleRemoteItemToLocalDirCommand(context.project, newName, node, directory)
  context.out("copy-remote: ${command.getTaskTitle()}")
  command.execute()
  context.out("copy-remote: done")
}
