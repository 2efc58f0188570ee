/*
 * Creates the PSI view provider for Jupyter files by first asking registered Chooser extensions
 * and then falling back to JupyterFileViewProvider. getProvider scans the extension point and
 * passes all four arguments to the first Chooser whose isApplicable accepts the file. When none
 * accepts it returns null, and the factory builds the default provider without the language.
 */
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PsiManager

class JupyterFileViewProviderFactory : FileViewProviderFactory {
  override fun createFileViewProvider(file: VirtualFile,
                                      language: Language?,
                                      manager: PsiManager,
                                      eventSystemEnabled: Boolean): FileViewProvider {
    // The fallback does not use language.
    return Chooser.getProvider(file, language, manager, eventSystemEnabled)
           ?: JupyterFileViewProvider(manager, file, eventSystemEnabled)
  }

  interface Chooser {
    fun createFileViewProvider(file: VirtualFile,
                               language: Language?,
                               manager: PsiManager,
                               eventSystemEnabled: Boolean): FileViewProvider

    fun isApplicable(file: VirtualFile): Boolean

    companion object {
      val EP_NAME: ExtensionPointName<Chooser> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterLanguageBasedFileViewProviderChooser")

      fun getProvider(file: VirtualFile,
                      language: Language?,
                      manager: PsiManager,
                      eventSystemEnabled: Boolean): FileViewProvider? {
        // Only the first applicable extension is used and later matches are ignored, so extension
        // order decides between choosers that overlap.
        val providerEP = EP_NAME.extensions.find { it.isApplicable(file) } ?: return null
        return providerEP.createFileViewProvider(file, language, manager, eventSystemEnabled)
      }
    }
  }
}
