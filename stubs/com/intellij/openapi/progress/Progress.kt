// Stand-in for the host IDE's API: ProgressManager, ProgressIndicator, ProcessCanceledException.
package com.intellij.openapi.progress

interface ProgressIndicator {
  val isCanceled: Boolean

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

class ProcessCanceledException : RuntimeException()

object ProgressManager {
  // Nothing in this host runs under a progress indicator.
  val progressIndicator: ProgressIndicator? = null

  fun getInstance() = this
}
