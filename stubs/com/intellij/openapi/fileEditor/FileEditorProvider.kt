// Stand-in for the host IDE's API: FileEditorProvider (com.intellij.fileEditorProvider).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
}
