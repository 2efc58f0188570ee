package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile

/**
 * Highlights a notebook's text: code cells with [syntaxHighlighter], the rest as template text, in [scheme].
 */
class JupyterTemplateEditorHighlighter(
  val syntaxHighlighter: JupyterSyntaxHighlighter,
  val project: Project,
  val file: BackedNotebookVirtualFile?,
  val scheme: EditorColorsScheme,
) : EditorHighlighter
