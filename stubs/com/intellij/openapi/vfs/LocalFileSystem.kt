// Stand-in for the host IDE's API: LocalFileSystem (one VirtualFile instance per local path).
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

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
    override val isValid: Boolean get() = Files.exists(nioPath)
    override val parent: VirtualFile? get() = nioPath.parent?.let { findFile(it) }
    override val children: Array<VirtualFile>
      get() = if (!isDirectory) emptyArray()
      else Files.list(nioPath).use { list -> list.sorted().toList().mapNotNull { findFile(it) }.toTypedArray() }

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    override fun setBinaryContent(content: ByteArray) {
      Files.write(nioPath, content)
    }

    override fun toNioPath(): Path = nioPath
  }


  @JvmStatic
  fun getInstance(): LocalFileSystem = this
}
