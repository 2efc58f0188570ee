/*
 * Contract for listing a directory's entries for a notebook cell, mapping each name to a boolean.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

interface JupyterPathFolderNameRetrievalService {

  fun getFoldersFiles(cell: JupyterPsiCell, notebookVirtualFile: VirtualFile, rootPathName: String): Map<String, Boolean>
}
