// Stand-in for the host IDE's API: EditorFactoryListener and EditorFactoryEvent.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import java.util.EventListener

interface EditorFactoryListener : EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)
