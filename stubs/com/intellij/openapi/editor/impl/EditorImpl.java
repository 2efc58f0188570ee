// Stand-in for the host IDE's API: EditorImpl.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class EditorImpl extends EditorImplBase {
  public EditorImpl(Document document, Project project, EditorKind kind) {
    super(document, project, kind);
  }

  @Override
  public VirtualFile getVirtualFile() {
    return FileDocumentManager.getInstance().getFile(getDocument());
  }
}
