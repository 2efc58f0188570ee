// Stand-in for the host IDE's API: Base64, ConcurrencyUtil, Consumer, ThrowableRunnable, ProcessingContext.
package com.intellij.util

import java.util.concurrent.Executors

object Base64 {
  fun encode(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)
}

object ConcurrencyUtil {
  fun newSingleThreadExecutor(name: String) = Executors.newSingleThreadExecutor { Thread(it, name) }
}

fun interface Consumer<T> {
  fun consume(t: T)
}

fun interface ThrowableRunnable<E : Throwable> {
  fun run()
}

class ProcessingContext
