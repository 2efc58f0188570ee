/*
 * Starts a real jupyter_server on a free local port with a random token. The project's connection
 * settings hold the server URL but no token, so running a cell makes the plug-in ask for
 * credentials. TestJupyterNotebookAuthUserInteraction is placed first among the service
 * implementations, and each test sets its passwordOrToken: null for a cancelled prompt, or a
 * lambda returning the token. The PER_CLASS lifecycle lets the @BeforeAll and @AfterAll methods be
 * instance methods. Both tests therefore share one server and one fixture.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.ServiceDescriptor
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.util.UUID
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.NotebookRunFixture
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.outputTexts
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** A configured server started with a token, the settings holding none: the project asks for the token. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JupyterNotebookAuthTest {
  private val token = UUID.randomUUID().toString()
  /**
   * Binding port 0 lets the OS choose a free port; the socket is closed at once so the server can
   * bind that port.
   */
  private val port = ServerSocket(0).use { it.localPort }
  private lateinit var server: Process
  private lateinit var fixture: NotebookRunFixture

  @BeforeAll
  fun start() {
    // The host has no service override: put the test implementation first (the registry finds the first one).
    val name = JupyterNotebookAuthUserInteraction::class.java.name
    PluginDescriptor.applicationServices.add(0, ServiceDescriptor(name, TestJupyterNotebookAuthUserInteraction::class.java.name))
    // Error output is merged into standard output and both are discarded, so the child never
    // blocks on a full pipe.
    server = ProcessBuilder("/usr/bin/python3", "-m", "jupyter_server", "--no-browser", "--allow-root", "--ServerApp.ip=127.0.0.1",
                            "--port=$port", "--ServerApp.token=$token").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val url = "http://127.0.0.1:$port/"
    val deadline = System.currentTimeMillis() + 60_000
    // Polls the server's /api endpoint every 200 ms until it answers 200; a failed connection
    // counts as not ready, and after 60 s the check fails.
    while (runCatching { (URI("${url}api").toURL().openConnection() as HttpURLConnection).responseCode }.getOrNull() != 200) {
      check(System.currentTimeMillis() < deadline) { "the Jupyter server does not answer" }
      Thread.sleep(200)
    }
    fixture = NotebookRunFixture()
    // With no token stored, the plug-in has nothing to authenticate with and must ask through the
    // user-interaction service.
    JupyterConnectionParametersSettings.getInstance(fixture.project).apply { serverUrl = url; serverToken = null }
  }

  @AfterAll
  fun stop() {
    if (::fixture.isInitialized) fixture.close()
    server.destroy()
    // Waiting for the process to end ensures the server is gone before the next test class starts.
    server.waitFor()
  }

  @Test
  fun `cancel fails the run`() = TestJupyterNotebookAuthUserInteraction.use {
    // A null answer stands for a cancelled prompt; the run must then fail and leave the cell
    // without an execution count.
    it.passwordOrToken = null
    val editor = fixture.open("print('no')")
    fixture.action(editor, "Jupyter.RunCell", 0)
    // The wait is capped at 60 s so a run stuck waiting for credentials fails the test instead of
    // hanging.
    fixture.waitForCells(editor, 60)
    assertNull(fixture.cells(editor)[0].executionCount)
  }

  @Test
  fun `the token typed runs the cell`() = TestJupyterNotebookAuthUserInteraction.use {
    // The answer carries the server's real token, so the connection should succeed and the cell
    // should run.
    it.passwordOrToken = { token to false }
    val editor = fixture.open("print(6 * 7)")
    fixture.action(editor, "Jupyter.RunCell", 0)
    fixture.waitForCells(editor, 60)
    // The cell prints 6 * 7, so "42\n" on stdout shows that it ran on the server.
    assertEquals(listOf("42\n"), fixture.cells(editor)[0].outputTexts())
  }
}
