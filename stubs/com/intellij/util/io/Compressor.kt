// Stand-in for the host IDE's API: Compressor (real zip and tar.gz archives).
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  // A directory entry when file is null.
  protected abstract fun writeEntry(name: String, file: File?)

  // Everything under the directory as "<prefix>/<relative path>" (just the relative path for an empty prefix).
  fun addDirectory(prefix: String, directory: File) {
    if (prefix.isNotEmpty()) writeEntry("$prefix/", null)
    for (child in directory.listFiles().orEmpty().sortedBy { it.name }) {
      val name = if (prefix.isEmpty()) child.name else "$prefix/${child.name}"
      if (child.isDirectory) addDirectory(name, child) else writeEntry(name, child)
    }
  }

  class Zip(stream: OutputStream) : Compressor() {
    private val out = ZipOutputStream(stream)

    override fun writeEntry(name: String, file: File?) {
      out.putNextEntry(ZipEntry(name))
      file?.inputStream()?.use { it.copyTo(out) }
      out.closeEntry()
    }

    override fun close() = out.close()
  }

  /**
   * The compression argument is not read and the output is always gzip, while the IDE's Tar uses
   * the compression it is given.
   */
  class Tar(stream: OutputStream, compression: Compression) : Compressor() {
    enum class Compression { GZIP }

    private val out = GZIPOutputStream(stream)

    // ustar blocks; a name over 100 bytes goes first into a pax record "<length> path=<name>\n".
    override fun writeEntry(name: String, file: File?) {
      if (name.toByteArray().size > 100) {
        val body = " path=$name\n".toByteArray().size
        var length = body
        while (length != body + "$length".length) length = body + "$length".length
        val pax = "$length path=$name\n".toByteArray()
        write("././@PaxHeader", 'x', pax.size.toLong()) { out.write(pax) }
      }
      write(name, if (file == null) '5' else '0', file?.length() ?: 0) { file?.inputStream()?.use { it.copyTo(out) } }
    }

    private fun write(name: String, type: Char, size: Long, content: () -> Unit) {
      val header = ByteArray(512)
      fun put(offset: Int, value: String) = value.toByteArray().copyInto(header, offset, 0, minOf(value.toByteArray().size, 100))
      fun putOctal(offset: Int, length: Int, value: Long) = put(offset, value.toString(8).padStart(length - 1, '0'))
      put(0, name)
      putOctal(100, 8, if (type == '5') 0x1ed else 0x1a4)
      putOctal(108, 8, 0)
      putOctal(116, 8, 0)
      putOctal(124, 12, size)
      putOctal(136, 12, System.currentTimeMillis() / 1000)
      put(148, "        ")
      put(156, "$type")
      put(257, "ustar\u000000")
      putOctal(148, 7, header.sumOf { it.toLong() and 0xff })
      out.write(header)
      content()
      out.write(ByteArray(((512 - size % 512) % 512).toInt()))
    }

    override fun close() {
      out.write(ByteArray(1024))
      out.close()
    }
  }
}
