/*
 * Lets the platform open a DSTableVirtualFile in its own DSTableFileEditor tab, and being
 * DumbAware it does so while indexes are built.
 */
package org.jetbrains.plugins.notebooks.tables.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DSTableFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is DSTableVirtualFile

  /**
   * The cast holds because the platform creates an editor only for a file that accept returned
   * true for.
   */
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = DSTableFileEditor(project, file as DSTableVirtualFile)
}
