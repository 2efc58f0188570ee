// Stand-in for the host IDE's API: the launcher (opens a project folder and one notebook, then reads IDE events).
@file:JvmName("Main")
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.system.exitProcess

// What the event handlers get.
class LauncherContext internal constructor(val project: Project, val notebookFile: VirtualFile, val editor: Editor) {
  fun out(line: String) = synchronized(this) { println(line) }
}

// Each area's events, merged; handlers run on the launcher's thread.
private val events: Map<String, (LauncherContext, String) -> Unit> by lazy {
  listOf(coreEvents(), runEvents(), notebookEvents(), connectionsEvents(), consoleDebugRemoteEvents(), varsTablesEvents())
    .fold(emptyMap()) { all, area -> all + area }
}

/**
 * Unlike the IDE's own Main, which starts the IDE from its command line, this takes exactly a
 * project folder and a notebook, then runs one event per standard-input line until end of input or
 * `quit`.
 */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: <project dir> <notebook file>" }
  val application = ApplicationManager.getApplication()
  val project = ProjectManager.getInstance().openProject(Path.of(args[0]))
  lateinit var context: LauncherContext
  application.invokeAndWait {
    val file = requireNotNull(LocalFileSystem.getInstance().findFileByPath(Path.of(args[1]).toAbsolutePath().toString())) {
      "no such notebook: ${args[1]}"
    }
    val fileEditorManager = FileEditorManager.getInstance(project)
    fileEditorManager.openFile(file, true)
    context = LauncherContext(project, file, requireNotNull(fileEditorManager.selectedTextEditor))
  }
  context.out("opened ${context.notebookFile.path}")
  while (true) {
    val line = readlnOrNull()?.trim() ?: break
    if (line.isEmpty()) continue
    if (line == "quit") break
    val name = line.substringBefore(' ')
    val handler = events[name]
    if (handler == null) {
      context.out("unknown event: $name")
      continue
    }
    try {
      handler(context, line.substringAfter(' ', ""))
    }
    catch (e: Throwable) {
      context.out("$name failed: $e")
    }
  }
  application.invokeAndWait {
    ProjectManager.getInstance().closeProject(project)
    Disposer.dispose(application)
  }
  exitProcess(0)
}
