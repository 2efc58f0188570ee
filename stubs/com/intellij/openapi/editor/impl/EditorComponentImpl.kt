// Stand-in for the host IDE's API: EditorComponentImpl, the editor's text area (owners place inlay components in it).
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

class EditorComponentImpl internal constructor(val editor: EditorImpl) : JComponent()
