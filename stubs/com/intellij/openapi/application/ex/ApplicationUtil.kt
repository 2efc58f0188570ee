// Stand-in for the host IDE's API: ApplicationUtil.
package com.intellij.openapi.application.ex

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.Callable

object ApplicationUtil {
  // No indicator of this host is cancelled while waiting, so the callable runs on the caller's thread.
  fun <T> runWithCheckCanceled(callable: Callable<T>, indicator: ProgressIndicator?): T {
    indicator?.checkCanceled()
    return callable.call()
  }
}
