// Stand-in for the host IDE's API: Sdk.
package com.intellij.openapi.projectRoots

interface Sdk {
  val homePath: String?
}
