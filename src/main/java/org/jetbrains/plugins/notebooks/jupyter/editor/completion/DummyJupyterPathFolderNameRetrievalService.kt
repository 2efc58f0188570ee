/*
 * Placeholder implementation of the folder and file lookup used by Jupyter path completion.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/**
 *  Dummy implementation that never reports any folders or files
 */
class DummyJupyterPathFolderNameRetrievalService: JupyterPathFolderNameRetrievalService {
  /**
   * Ignores the cell, notebook file and root path entirely.
   */
  override fun getFoldersFiles(cell: JupyterPsiCell, notebookVirtualFile: VirtualFile, rootPathName: String): Map<String, Boolean> {
    return emptyMap()
  }
}
