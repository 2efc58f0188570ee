// Stand-in for the host IDE's API: FoldingPopupManager (the stand-in editor shows no folding popups; this records the choice).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object FoldingPopupManager {
  private val DISABLED = Key.create<Boolean>("FoldingPopupManager.disabled")

  @JvmStatic
  fun disableForEditor(editor: Editor) {
    editor.putUserData(DISABLED, true)
  }
}
