// Stand-in for the host IDE's API: Registry (keys from system properties, false when unset).
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String) = java.lang.Boolean.getBoolean(key)
}
