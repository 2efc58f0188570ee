// Stand-in for the host IDE's API: TextEditor, a file editor showing an Editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
  Editor getEditor();
}
