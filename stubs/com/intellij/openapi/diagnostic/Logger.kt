// Stand-in for the host IDE's API: Logger over java.util.logging (error logs SEVERE and does not throw), Attachment.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  val isTraceEnabled get() = logger.isLoggable(Level.FINER)

  fun trace(message: String) = logger.log(Level.FINER, message)
  fun debug(message: String) = logger.log(Level.FINE, message)
  fun info(message: String) = logger.log(Level.INFO, message)
  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = warn(t.toString(), t)
  fun error(message: String, t: Throwable? = null) = logger.log(Level.SEVERE, message, t)
  fun error(t: Throwable) = error(t.toString(), t)

  fun assertTrue(value: Boolean, message: String) = value.also { if (!it) error("Assertion failed: $message") }

  companion object {
    /**
     * Named by the bare class name, where the host prefixes the name with '#'.
     */
    @JvmStatic
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

class Attachment(val path: String, val displayText: String)

class RuntimeExceptionWithAttachments(message: String, cause: Throwable?, vararg val attachments: Attachment) : RuntimeException(message, cause)
