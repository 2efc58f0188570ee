// Stand-in for the host IDE's API: EditorEx.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;

public interface EditorEx extends Editor {
  @Override
  MarkupModelEx getMarkupModel();

  EditorGutterComponentEx getGutter();

  void setColorsScheme(EditorColorsScheme scheme);

  EditorHighlighter getHighlighter();

  void setHighlighter(EditorHighlighter highlighter);

  boolean isRendererMode();

  void setRendererMode(boolean isRendererMode);
}
