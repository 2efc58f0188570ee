package org.jetbrains.plugins.notebooks.jupyter.editor.preview

import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/** The notebook shown in [editor]. */
fun getNotebook(editor: Editor): BackedNotebookVirtualFile = BackedNotebookVirtualFile(editor.virtualFile)
