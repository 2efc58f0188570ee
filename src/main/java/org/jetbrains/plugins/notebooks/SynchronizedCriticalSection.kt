package org.jetbrains.plugins.notebooks

/**
 * Holds [state] that is only reached through [invoke], one caller at a time.
 */
class SynchronizedCriticalSection<T>(private val state: T) {
  operator fun <R> invoke(block: T.() -> R): R = synchronized(this) { state.block() }
}
