/*
 * Supplies scripted login answers for tests. notebookLoginDialog calls the configured
 * passwordOrToken function and wraps its password in a OneTimeString. Both use and
 * withPasswordOrToken run a block and clear the function in finally, so an answer set inside the
 * block does not outlive it.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.credentialStore.OneTimeString
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

@TestOnly
class TestJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {
  /**
   * Null makes notebookLoginDialog return null, the same result the UI gives on cancel.
   */
  var passwordOrToken: (() -> Pair<String, Boolean>)? = null

  override suspend fun notebookLoginDialog(project: Project?, location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? =
    passwordOrToken?.let { it() }?.let { (password, remember) -> OneTimeString(password) to remember }

  @Deprecated("Use TestJupyterAuthUserInteraction.use()")
  inline fun <T> withPasswordOrToken(token: String, remember: Boolean, callback: () -> T): T {
    try {
      passwordOrToken = { token to remember }
      return callback()
    }
    finally {
      passwordOrToken = null
    }
  }

  companion object {

    @JvmStatic
    @TestOnly
    inline fun <T> use(handler: (TestJupyterNotebookAuthUserInteraction) -> T): T {
      // Read once so the finally block clears the same object the handler received.
      val thisUse = instance
      try {
        return handler(thisUse)
      }
      finally {
        thisUse.passwordOrToken = null
      }
    }

    /**
     * The cast throws ClassCastException unless this test class is the registered implementation.
     */
    @JvmStatic
    @get:TestOnly
    val instance: TestJupyterNotebookAuthUserInteraction
      get() = JupyterNotebookAuthUserInteraction.getInstance() as TestJupyterNotebookAuthUserInteraction
  }
}
