// Stand-in for the host IDE's API: LightVirtualFile, an in-memory file.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

open class LightVirtualFile(name: String, private val assignedFileType: FileType?, text: CharSequence) : VirtualFile() {
  constructor(name: String, text: CharSequence = "") : this(name, null, text)

  var content: CharSequence = text
    private set

  override val name: String = name
  override val path: String get() = "/$name"
  override val isDirectory: Boolean get() = false
  override val isValid: Boolean get() = true
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()

  override val fileType: FileType
    get() = assignedFileType ?: FileTypeRegistry.getInstance().getFileTypeByFile(this)

  /**
   * This stub always encodes the content as UTF-8, while the platform's LightVirtualFile encodes
   * it with the file's charset.
   */
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(Charsets.UTF_8)

  override fun setBinaryContent(content: ByteArray) {
    this.content = String(content, Charsets.UTF_8)
  }

  override fun toNioPath(): Path = throw UnsupportedOperationException(path)
}
