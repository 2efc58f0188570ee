package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.JupyterFileType
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import java.nio.file.Path

/**
 * A notebook file (its document is the `#%%` text) seen together with its notebook model. Equal to any other wrapper of
 * the same file, and usable wherever the file itself is.
 */
class BackedNotebookVirtualFile(val file: VirtualFile) : VirtualFile() {
  val virtualFile: VirtualFile get() = file

  override val name: String get() = file.name
  override val path: String get() = file.path
  override val isDirectory: Boolean get() = file.isDirectory
  override val isValid: Boolean get() = file.isValid
  override val parent: VirtualFile? get() = file.parent
  override val children: Array<VirtualFile> get() = file.children
  override val fileType: FileType get() = file.fileType
  override fun contentsToByteArray(): ByteArray = file.contentsToByteArray()
  override fun setBinaryContent(content: ByteArray) = file.setBinaryContent(content)
  override fun toNioPath(): Path = file.toNioPath()

  override fun equals(other: Any?): Boolean = other is BackedNotebookVirtualFile && other.file == file
  override fun hashCode(): Int = file.hashCode()
  override fun toString(): String = "BackedNotebookVirtualFile: ${file.path}"

  companion object {
    /** The notebook view of [file], null when it is no notebook. */
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? = when {
      file is BackedNotebookVirtualFile -> file
      FileTypeRegistry.getInstance().isFileOfType(file, JupyterFileType) -> BackedNotebookVirtualFile(file)
      else -> null
    }
  }
}

private val NOTEBOOK_KEY = Key.create<JupyterNotebookBase>("JupyterNotebookBase")

/** The model kept for the file: read from the file on first use, then kept (and written on save). */
fun getNotebook(file: BackedNotebookVirtualFile): JupyterNotebookBase = synchronized(NOTEBOOK_KEY) {
  file.file.getUserData(NOTEBOOK_KEY)
  ?: JupyterNotebookBase.read(String(file.file.contentsToByteArray(), Charsets.UTF_8)).also { file.file.putUserData(NOTEBOOK_KEY, it) }
}

// Named apart from getNotebook(file) on the JVM.
@get:JvmName("notebookOf")
val BackedNotebookVirtualFile.notebook: JupyterNotebookBase get() = getNotebook(this)

/** The file on disk behind a notebook file. */
fun getOriginFile(file: BackedNotebookVirtualFile): VirtualFile = file.file

val VirtualFile.originFile: VirtualFile? get() = BackedNotebookVirtualFile.takeIfBacked(this)?.let { getOriginFile(it) }
