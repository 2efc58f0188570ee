// Stand-in for the host IDE's API: the editor gutter (records its text annotations).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.TextAnnotationGutterProvider
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class EditorGutterComponentEx internal constructor() : JComponent() {
  private val textAnnotations = CopyOnWriteArrayList<TextAnnotationGutterProvider>()

  fun registerTextAnnotation(provider: TextAnnotationGutterProvider) {
    textAnnotations += provider
  }

  fun closeAllAnnotations() = textAnnotations.clear()
}
