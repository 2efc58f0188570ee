// Stand-in for the host IDE's API: VirtualFile and LocalFileSystem (one VirtualFile per local path).
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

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

object LocalFileSystem {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFileByPath(path: String): VirtualFile? = findFile(Paths.get(path))

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFile(file.toPath())

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFile(file)

  private fun findFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.computeIfAbsent(normalized) { LocalVirtualFile(it) }
  }

  private class LocalVirtualFile(private val nioPath: Path) : VirtualFile() {
    override val name: String = nioPath.fileName?.toString() ?: "/"
    override val path: String = nioPath.toString().replace(File.separatorChar, '/')
    override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    /**
     * This is read from disk at each call, so it turns false as soon as the file is deleted; in
     * the IDE a local file stays valid until a refresh sees the deletion.
     */
    override val isValid: Boolean get() = Files.exists(nioPath)
    override val parent: VirtualFile? get() = nioPath.parent?.let { findFile(it) }
    override val children: Array<VirtualFile>
      get() = if (!isDirectory) emptyArray()
      else Files.list(nioPath).use { list -> list.sorted().toList().mapNotNull { findFile(it) }.toTypedArray() }

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    /**
     * Writes straight to disk without checking for the write action that the IDE requires around
     * this call.
     */
    override fun setBinaryContent(content: ByteArray) {
      Files.write(nioPath, content)
    }

    override fun toNioPath(): Path = nioPath
  }


  @JvmStatic
  fun getInstance(): LocalFileSystem = this
}
