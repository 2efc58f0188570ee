// Stand-in for the host IDE's API: OneTimeString, a secret such as a password or token.
package com.intellij.credentialStore

class OneTimeString(private val value: String) {
  override fun toString(): String = value
}
