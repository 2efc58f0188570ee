package org.jetbrains.plugins.notebooks.jupyter

import java.io.BufferedOutputStream
import java.io.OutputStream
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking

/**
 * Each flushed block is sent as one element (blocking the writing thread); closing the stream closes the channel.
 */
fun SendChannel<ByteArray>.asBufferedOutputStream(bufferSize: Int): OutputStream {
  val channel = this
  return BufferedOutputStream(object : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      if (len > 0) runBlocking { channel.send(b.copyOfRange(off, off + len)) }
    }

    override fun close() {
      channel.close()
    }
  }, bufferSize)
}
