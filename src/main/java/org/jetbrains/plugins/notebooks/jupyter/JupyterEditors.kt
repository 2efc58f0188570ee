/*
 * Finds the open editors of one project that show a given notebook.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/**
 * An editor matches when its file equals the notebook's wrapped file on disk.
 */
fun getAllEditorsByJupyterVirtualFile(project: Project, file: BackedNotebookVirtualFile): List<Editor> =
  EditorFactory.getInstance().allEditors.filter { it.project == project && it.virtualFile == file.file }
