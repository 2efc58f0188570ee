/*
 * Checks that PythonTemplateIndentOptionsProvider gives a template file the indent options of its
 * template data language, and gives nothing for an ordinary file. The test writes a template file
 * and a text file into a temporary folder and opens that folder as a project. It resolves both
 * files through the local file system and asks the provider about each one. The view provider
 * below declares TestTemplateLanguage as the base language and TestDataLanguage as the data
 * language. That pairing is what makes TestDataFileType's options the expected answer for the
 * template file.
 */
package com.jetbrains.python.templateLanguages

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.nio.file.Files

// A template plug-in as it would be written: its language, file types and view provider (registered in the test descriptor).
object TestTemplateLanguage : PythonTemplateLanguage("TestTemplate")
object TestDataLanguage : Language("TestData")
object TestTemplateFileType : LanguageFileType(TestTemplateLanguage) { override val name = "TestTemplate" }
object TestDataFileType : LanguageFileType(TestDataLanguage) { override val name = "TestData" }

class TestTemplateViewProviderFactory : FileViewProviderFactory {
  /**
   * getPsi answers null for every language, so no PSI tree is built; only the two languages this
   * provider declares are used.
   */
  override fun createFileViewProvider(file: VirtualFile, language: Language?, manager: PsiManager, eventSystemEnabled: Boolean): FileViewProvider =
    object : FileViewProvider(manager, file, eventSystemEnabled), TemplateLanguageFileViewProvider {
      override val baseLanguage: Language = TestTemplateLanguage
      // This data language decides whose indent options the provider must hand back, which is why
      // the assertion below looks them up with TestDataFileType.
      override val templateDataLanguage: Language = TestDataLanguage
      override fun getPsi(target: Language): PsiFile? = null
    }
}

class PythonTemplateIndentOptionsProviderTest {
  @Test
  fun `a template file gets its data language's indent options, a plain file none`() {
    val dir = Files.createTempDirectory("templates")
    // The content mixes template tags with an indented line, but the assertions compare option
    // objects by identity, not by any indentation in the text.
    val template = Files.writeString(dir.resolve("page.pytmpl"), "{% if x %}\n  <p/>\n{% endif %}\n")
    val plain = Files.writeString(dir.resolve("notes.txt"), "text\n")
    // The project is rooted at the temporary folder, so both written files lie inside it.
    val project = ProjectManager.getInstance().openProject(dir)
    // A fresh settings object goes to both the lookup and the provider, so the expected and actual
    // options come from the same instance.
    val settings = CodeStyleSettings()
    val provider = PythonTemplateIndentOptionsProvider()
    // findFileByPath yields null for a path the file system cannot find, and the !! turns that
    // into an immediate failure.
    fun file(path: java.nio.file.Path) = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
    // assertSame requires the provider to return the very object the settings hand out for
    // TestDataFileType, not an equal copy.
    assertSame(settings.getIndentOptions(TestDataFileType), provider.getIndentOptions(project, settings, file(template)))
    // A .txt file has no template view provider, so the provider is expected to answer null.
    assertNull(provider.getIndentOptions(project, settings, file(plain)))
    // Closing runs on the EDT through invokeAndWait, so the test returns only after the project is
    // closed.
    ApplicationManager.getApplication().invokeAndWait { ProjectManager.getInstance().closeProject(project) }
  }
}
