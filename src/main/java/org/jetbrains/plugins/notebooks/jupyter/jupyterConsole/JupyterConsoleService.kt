package org.jetbrains.plugins.notebooks.jupyter.jupyterConsole

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/**
 * Makes the consoles on notebooks: each console's history is a temporary notebook whose cells run on the real
 * notebook's kernel.
 */
class JupyterConsoleService {
  /** The history notebook of the console being made; its history editor is created over it. */
  @Volatile
  var lastNotebookVirtualFile: VirtualFile? = null
    private set

  /** History notebook -> the notebook whose kernel its cells run on. */
  val realVirtualFiles: MutableMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile> = ConcurrentHashMap()

  fun createJupyterEditor(project: Project, file: VirtualFile): TextEditor? =
    TextEditorProvider.getInstance().createEditor(project, file) as? TextEditor

  /** Opens a console on [notebookFile]'s kernel (on the EDT, as the IDE's open-console action does). */
  fun openConsole(project: Project, notebookFile: VirtualFile): JupyterConsoleView {
    val historyPath = Files.createTempFile("${notebookFile.nameWithoutExtension}-console", ".ipynb")
    Files.writeString(historyPath, """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    historyPath.toFile().deleteOnExit()
    val historyFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(historyPath)!!
    realVirtualFiles[BackedNotebookVirtualFile(historyFile)] = BackedNotebookVirtualFile(notebookFile)
    lastNotebookVirtualFile = historyFile
    val console = JupyterConsoleView.create(project, notebookFile.name, notebookFile)
    console.showPanel()
    return console
  }
}
