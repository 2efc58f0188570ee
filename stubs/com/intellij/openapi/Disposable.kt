// Stand-in for the host IDE's API: Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
