// Stand-in for the host IDE's API: Disposer, Key, UserDataHolder(Base), Computable, TextRange, NlsContexts.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun register(parent: Disposable, child: Disposable): Unit = synchronized(this) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  fun newDisposable(): Disposable = Disposable { }

  // Children first, the last registered first.
  fun dispose(disposable: Disposable) {
    val own = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.values.forEach { it.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    own.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

class Key<T> private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>) = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

fun interface Computable<T> {
  fun compute(): T
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

/**
 * Unlike the IDE's TextRange, this class has no equals or hashCode, so two ranges with the same
 * offsets compare unequal.
 */
class TextRange(val startOffset: Int, val endOffset: Int) {
  fun substring(text: String) = text.substring(startOffset, endOffset)

  companion object {
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}

object NlsContexts {
  @Target(AnnotationTarget.TYPE)
  annotation class ColumnName
}
