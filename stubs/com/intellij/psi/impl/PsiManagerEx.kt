// Stand-in for the host IDE's API: PsiManagerEx, the PsiManager implementation.
package com.intellij.psi.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PlainTextLanguage
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SingleRootFileViewProvider
import java.util.concurrent.ConcurrentHashMap

class PsiManagerEx private constructor(override val project: Project) : PsiManager() {
  private val viewProviders = HashMap<VirtualFile, FileViewProvider>()

  // One per file: from the factory registered for the file's type (filetype="<name>"), else plain.
  @Synchronized
  override fun findViewProvider(file: VirtualFile): FileViewProvider? {
    if (file.isDirectory || !file.isValid) return null
    viewProviders[file]?.let { return it }
    val language = (file.fileType as? LanguageFileType)?.language
    val provider = FACTORY_EP.forAttribute("filetype", file.fileType.name).firstOrNull()?.createFileViewProvider(file, language, this, true)
                   ?: SingleRootFileViewProvider(this, file, true, language ?: PlainTextLanguage)
    return viewProviders.getOrPut(file) { provider }
  }

  // Host-internal: the providers made so far.
  @Synchronized
  internal fun cachedViewProviders(): Map<VirtualFile, FileViewProvider> = viewProviders.toMap()

  override fun findFile(file: VirtualFile): PsiFile? = findViewProvider(file)?.let { it.getPsi(it.baseLanguage) }

  /**
   * Makes a new object at each call, and its parent is null; the IDE keeps one PsiDirectory per
   * directory and gives the parent directory as its parent.
   */
  override fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectoryImpl(file, project) else null

  private class PsiDirectoryImpl(override val virtualFile: VirtualFile, override val project: Project) : UserDataHolderBase(), PsiDirectory {
    override val parent: PsiElement? get() = null
    override val children: Array<PsiElement> get() = emptyArray()
    override val textRange: TextRange get() = TextRange(0, 0)
    override val text: String get() = ""
  }

  companion object {
    private val FACTORY_EP = ExtensionPointName<FileViewProviderFactory>("com.intellij.fileType.fileViewProviderFactory")
    private val instances = ConcurrentHashMap<Project, PsiManagerEx>()

    @JvmStatic
    fun getInstanceEx(project: Project): PsiManagerEx = instances.computeIfAbsent(project) { PsiManagerEx(it) }
  }
}
