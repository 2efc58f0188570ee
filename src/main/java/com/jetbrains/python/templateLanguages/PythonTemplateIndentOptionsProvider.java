/*
 * Picks indentation settings for Python template files. It looks up the file's view provider, and
 * if that is a template-language provider with a Python template base language, it returns the
 * indent options of the file type tied to the template's data language. Any other file gets null.
 */
package com.jetbrains.python.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.FileIndentOptionsProvider;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PythonTemplateIndentOptionsProvider extends FileIndentOptionsProvider {
  @Override
  public final @Nullable CommonCodeStyleSettings.IndentOptions getIndentOptions(@NotNull Project project,
                                                                                @NotNull CodeStyleSettings settings,
                                                                                @NotNull VirtualFile file) {
    final PsiManagerEx psiManager = PsiManagerEx.getInstanceEx(project);
    FileViewProvider provider = psiManager.findViewProvider(file);
    // The type check guards the cast below, and a null provider from the lookup fails instanceof
    // and also ends in null.
    if (provider instanceof TemplateLanguageFileViewProvider &&
        provider.getBaseLanguage() instanceof PythonTemplateLanguage) {
      final Language templateLanguage = ((TemplateLanguageFileViewProvider)provider).getTemplateDataLanguage();
      // For example, a template whose data language is HTML gets the HTML indent options from
      // these settings.
      return settings.getIndentOptions(templateLanguage.getAssociatedFileType());
    }
    return null;
  }
}
