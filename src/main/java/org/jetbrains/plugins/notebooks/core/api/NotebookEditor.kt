package org.jetbrains.plugins.notebooks.core.api

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

// The context's editor when it shows a notebook. A value of extension type, so callers may write both
// `dataContext.getNotebookEditor()` and `getNotebookEditor(dataContext)`.
val getNotebookEditor: DataContext.() -> Editor? = {
  getData(CommonDataKeys.EDITOR)?.takeIf { editor -> editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } != null }
}
