// Stand-in for the host IDE's API: SynchronizeCurrentFileAction.synchronizeFiles (refreshes files from disk).
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object SynchronizeCurrentFileAction {
  @JvmStatic
  fun synchronizeFiles(files: Collection<VirtualFile>, project: Project, reloadContent: Boolean) = files.forEach { it.refresh(false, true) }
}
