/*
 * Stand-in for the app maker's check server behind SplashActivity's CHECK_URL, which cannot be had:
 * a small HTTPS server on a free loopback port that answers every request with the body it is
 * started with, such as the JSON that CheckLogin reads, and counts the requests. The JVM's
 * https.proxyHost and https.proxyPort send the app's request here: it accepts the proxy CONNECT and
 * then speaks TLS as the given host, with a key pair that the JDK's keytool makes for that host.
 * The client side trusts that key through `context`.
 */
package checkserver

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class CheckServer(private val host: String, body: String) {

    private val socket = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
    private val response = "HTTP/1.1 200 OK\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body".toByteArray()
    val context: SSLContext = SSLContext.getInstance("TLS")
    @Volatile var requests = 0
        private set
    val port: Int
        get() = socket.localPort

    init {
        val password = "checkserver".toCharArray()
        val store = File.createTempFile("checkserver", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", host,
            "-keyalg", "RSA", "-dname", "CN=$host", "-ext", "san=dns:$host", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", String(password)).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    socket.accept().use { serve(it) }
                } catch (e: IOException) {
                }
            }
        }
    }

    private fun serve(client: Socket) {
        readHead(client.getInputStream())
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        (context.socketFactory.createSocket(client, host, port, true) as SSLSocket).use { tls ->
            tls.useClientMode = false
            readHead(tls.inputStream)
            requests++
            tls.outputStream.write(response)
        }
    }

    // Reads a request's lines up to the empty line that ends them.
    private fun readHead(input: InputStream) {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val c = input.read()
            if (c < 0) throw EOFException()
            head.append(c.toChar())
        }
    }

    fun stop() = socket.close()
}
