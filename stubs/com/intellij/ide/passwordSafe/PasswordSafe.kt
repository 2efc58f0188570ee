// Stand-in for the host IDE's API: PasswordSafe (remembered credentials last as long as the IDE process).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe private constructor() {
  private val stored = ConcurrentHashMap<CredentialAttributes, Credentials>()

  @Volatile
  var isRememberPasswordByDefault: Boolean = true
  val isMemoryOnly: Boolean = false

  fun get(attributes: CredentialAttributes): Credentials? = stored[attributes]

  // Null forgets them.
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) stored.remove(attributes) else stored[attributes] = credentials
  }

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }
}
