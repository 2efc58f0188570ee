/*
 * Holds helpers for extension code: one decides whether verbose extension logging is on, and the
 * other zips the bundled extension resource directory in memory and returns it as Base64 text.
 */
package org.jetbrains.plugins.notebooks.jupyter.remote.kernelextensions

import com.intellij.internal.DebugAttachDetector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Base64
import com.intellij.util.io.Compressor
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * True when the extension logger has debug enabled, in unit-test mode, or when a debugger is
 * attached.
 */
internal fun isExtensionDebugLogEnabled() =
  Logger.getInstance(JupyterKernelExtension::class.java).isDebugEnabled
  || ApplicationManager.getApplication().isUnitTestMode
  || DebugAttachDetector.isDebugEnabled()

fun pythonKernelExtensionSourcesZipBase64(): String {
  val zipArray = ByteArrayOutputStream().also { outputStream ->
    val addr = "jetbrains_jupyter_kernel_extension"
    // A missing resource throws here, and File(it.file) only yields a directory for a file: URL.
    JupyterKernelExtension::class.java.classLoader.getResource(addr)!!
      .let { File(it.file) }
      .let {
        // Entries sit under the resource name as top folder, and use closes the zip before
        // toByteArray reads it.
        Compressor.Zip(outputStream).use { z -> z.addDirectory(addr, it) }
      }
  }.toByteArray()
  return Base64.encode(zipArray)
}
