package org.jetbrains.plugins.notebooks.core.api.actions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.LanguageFileType
import org.jetbrains.plugins.notebooks.core.impl.actions.NotebookCellsContents
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** Writes cells in a notebook language's text form; registered per language (`language=` attribute). */
interface NotebookCellLinesEditHelper {
  fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String
  fun makeCell(source: String, cellType: NotebookCellLines.CellType): String
  fun isChangingCellTypeAllowed(): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<NotebookCellLinesEditHelper>("org.jetbrains.plugins.notebooks.notebookCellLinesEditHelper")

    /** The helper for the language of the editor's file. */
    operator fun get(editor: Editor): NotebookCellLinesEditHelper? {
      val language = (editor.virtualFile?.fileType as? LanguageFileType)?.language ?: return null
      return EP_NAME.forAttribute("language", language.id).firstOrNull()
    }
  }
}
