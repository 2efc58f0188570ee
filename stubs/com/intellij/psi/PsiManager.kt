// Stand-in for the host IDE's API: PsiManager, the project's view providers and PSI files.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx

abstract class PsiManager {
  abstract val project: Project

  abstract fun findViewProvider(file: VirtualFile): FileViewProvider?

  abstract fun findFile(file: VirtualFile): PsiFile?

  abstract fun findDirectory(file: VirtualFile): PsiDirectory?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManagerEx.getInstanceEx(project)
  }
}
