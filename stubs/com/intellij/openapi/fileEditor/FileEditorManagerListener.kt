// Stand-in for the host IDE's API: FileEditorManagerListener.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventListener

interface FileEditorManagerListener : EventListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor manager", FileEditorManagerListener::class.java)
  }
}
