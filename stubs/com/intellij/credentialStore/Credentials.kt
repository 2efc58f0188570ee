// Stand-in for the host IDE's API: secrets: OneTimeString, CredentialAttributes, Credentials.
package com.intellij.credentialStore

class OneTimeString(private val value: String) {
  override fun toString(): String = value
}

data class CredentialAttributes(val serviceName: String)

class Credentials(val userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}
