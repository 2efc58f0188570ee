// Stand-in for the host IDE's API: AppExecutorUtil (one cached pool for the whole application).
package com.intellij.util.concurrency

import java.util.concurrent.Executors

object AppExecutorUtil {
  private val pool = Executors.newCachedThreadPool()

  fun getAppExecutorService() = pool
}
