// Stand-in for the host IDE's API: FileViewProviderFactory (com.intellij.fileType.fileViewProviderFactory, keyed by filetype=).
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

interface FileViewProviderFactory {
  fun createFileViewProvider(file: VirtualFile, language: Language?, manager: PsiManager, eventSystemEnabled: Boolean): FileViewProvider
}
