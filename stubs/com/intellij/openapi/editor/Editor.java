// Stand-in for the host IDE's API: Editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.Point;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  // Null for an editor on a document of no file.
  VirtualFile getVirtualFile();

  EditorKind getEditorKind();

  boolean isDisposed();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  ScrollingModel getScrollingModel();

  InlayModel getInlayModel();

  MarkupModel getMarkupModel();

  EditorColorsScheme getColorsScheme();

  EditorSettings getSettings();

  JComponent getContentComponent();

  JComponent getComponent();

  LogicalPosition xyToLogicalPosition(Point p);

  Point logicalPositionToXY(LogicalPosition pos);

  LogicalPosition offsetToLogicalPosition(int offset);
}
