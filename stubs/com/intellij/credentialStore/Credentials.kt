// Stand-in for the host IDE's API: CredentialAttributes (which secret) and Credentials (user name and password).
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String)

class Credentials(val userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}
