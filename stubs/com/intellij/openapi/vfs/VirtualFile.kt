// Stand-in for the host IDE's API: VirtualFile.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>

  open val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }

  open val nameWithoutExtension: String
    get() = name.substringBeforeLast('.')

  open val fileType: FileType
    get() = FileTypeRegistry.getInstance().getFileTypeByFile(this)

  open val canonicalPath: String?
    get() = path

  abstract fun contentsToByteArray(): ByteArray

  abstract fun setBinaryContent(content: ByteArray)

  abstract fun toNioPath(): Path

  // Local files are read from disk on every access, so there is nothing cached to refresh.
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  override fun toString(): String = "VirtualFile: $path"
}
