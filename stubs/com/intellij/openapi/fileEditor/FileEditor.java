// Stand-in for the host IDE's API: FileEditor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

/**
 * Unlike IntelliJ's FileEditor, this stub lacks getState, selectNotify and deselectNotify.
 */
public interface FileEditor extends UserDataHolder, Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusedComponent();

  String getName();

  void setState(FileEditorState state);

  boolean isModified();

  boolean isValid();

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);

  VirtualFile getFile();
}
