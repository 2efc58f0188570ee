package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/** The editor shows a Jupyter notebook. */
val Editor.isJupyter: Boolean
  get() = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } != null
