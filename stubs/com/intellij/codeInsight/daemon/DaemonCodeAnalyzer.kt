// Stand-in for the host IDE's API: DaemonCodeAnalyzer (no background highlighting runs; the switch is recorded).
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

class DaemonCodeAnalyzer private constructor() {
  private val highlightingDisabled = ConcurrentHashMap.newKeySet<PsiFile>()

  fun setHighlightingEnabled(file: PsiFile, value: Boolean) {
    if (value) highlightingDisabled -= file else highlightingDisabled += file
  }

  companion object {
    private val instance = DaemonCodeAnalyzer()

    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = instance
  }
}
