// Stand-in for the host IDE's API: how a file's bytes become its document's text and back (com.intellij.fileDocumentContentConverter).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

interface FileDocumentContentConverter {
  fun accepts(file: VirtualFile): Boolean
  fun loadText(file: VirtualFile): CharSequence
  fun saveBytes(file: VirtualFile, document: Document): ByteArray
}
