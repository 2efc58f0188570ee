/*
 * Starts a jupyter_server process from a Python interpreter path on a free loopback port with a
 * newly generated token, then blocks until the server's status API answers. start picks the host,
 * port and token and writes the server's combined output to a temporary log file. It then builds
 * the connection parameters and polls the server, and a failed wait throws IOException with the
 * log's text. The returned object only reports liveness and can stop the server, which destroys
 * the process.
 */
package org.jetbrains.plugins.notebooks.jupyter.connections

import com.intellij.openapi.diagnostic.logger
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration

private val LOG = logger<ManagedJupyterServer>()

/**
 * A jupyter_server process started from a Python SDK, listening on the loopback address with a random token.
 */
internal class ManagedJupyterServer private constructor(private val process: Process, val connectionParameters: JupyterConnectionParameters) {
  val isAlive: Boolean get() = process.isAlive

  fun stop() {
    process.destroy()
  }

  companion object {
    fun start(sdkHome: String): ManagedJupyterServer {
      val host = InetAddress.getLoopbackAddress().hostAddress
      // Binding port 0 lets the OS pick a free port, which is read and the socket closed before
      // the server binds it.
      val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
      // The 24 random bytes become 48 lowercase hex characters, for example byte 0x0a becomes
      // "0a".
      val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
      val log = File.createTempFile("jupyter-server-", ".log")
      val process = ProcessBuilder(sdkHome, "-m", "jupyter_server", "--no-browser", "--allow-root",
                                   "--ServerApp.ip=$host", "--port=$port", "--ServerApp.token=$token")
        // The server's root is the file system root: session paths are notebook paths without the leading slash.
        .directory(File("/"))
        .redirectErrorStream(true)
        .redirectOutput(log)
        .start()
      val uri = URI("http://$host:$port/")
      LOG.info("Started Jupyter server $uri from $sdkHome, log $log")
      val server = ManagedJupyterServer(process, JupyterConnectionParameters(JupyterConnectionParameters.Location(uri), token))
      // The object exists before the wait but is returned only if the server answered. On a
      // timeout, waitUntilAnswers has already destroyed the process.
      waitUntilAnswers(process, uri, token, log)
      return server
    }

    private fun waitUntilAnswers(process: Process, uri: URI, token: String, log: File) {
      val client = HttpClient.newHttpClient()
      val request = HttpRequest.newBuilder(uri.resolve("api/status")).header("Authorization", "token $token").build()
      // Polls every 200 ms for up to 60 seconds, about 300 tries. Connection errors count as not
      // ready yet, while a process that exited ends the wait at once with its exit code and log.
      val deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos()
      while (System.nanoTime() < deadline) {
        if (!process.isAlive) throw IOException("Jupyter server exited with ${process.exitValue()}: ${log.readText()}")
        val status = try {
          client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        }
        catch (e: IOException) {
          null
        }
        if (status == 200) return
        Thread.sleep(200)
      }
      process.destroy()
      throw IOException("Jupyter server at $uri did not answer in time: ${log.readText()}")
    }
  }
}
