package org.jetbrains.plugins.notebooks.jupyter

import kotlinx.coroutines.CompletableDeferred

/**
 * Concurrent requests with the same key share one run of the request: the later ones wait for the first one's result.
 */
class ConcurrentRequestJoiner<K, V> {
  private val running = HashMap<K, CompletableDeferred<V?>>()

  suspend operator fun invoke(key: K, request: suspend () -> V?): V? {
    val (result, isFirst) = synchronized(running) {
      running[key]?.let { it to false } ?: (CompletableDeferred<V?>().also { running[key] = it } to true)
    }
    if (!isFirst) return result.await()
    try {
      return request().also { result.complete(it) }
    }
    catch (e: Throwable) {
      result.completeExceptionally(e)
      throw e
    }
    finally {
      synchronized(running) { running.remove(key) }
    }
  }
}
