package org.gallalia.crosswords.service

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.gallalia.ararat.io.PuzMaker
import java.io.File
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Serves the providers' https URLs from this machine: the JVM's https proxy settings send every
 * request through a CONNECT tunnel to a MockWebServer, whose self-signed certificate (made with
 * keytool) is the JVM's default trust for HttpsURLConnection. [route] answers by full URL.
 */
object SyncTestWeb {
    /**
     * Synchronized because the server thread appends while the test reads and clears.
     */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Set on the test thread and read on the server's dispatcher thread.
     */
    @Volatile var route: (String, RecordedRequest) -> MockResponse = { _, _ -> MockResponse().setResponseCode(404) }
    private var server: MockWebServer? = null
    /**
     * Lazy, so keytool runs once per JVM however many tests start the server.
     */
    private val ssl by lazy { sslContext() }

    fun start() {
        requests.clear()
        // Set at every start: the defaults don't outlive a test
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // The certificate is issued to CN=test, not to the providers' hosts, so host names are not
        // checked.
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        if (server == null) server = MockWebServer().apply {
            // With tunnelProxy on, each connection starts as plain HTTP for the CONNECT before TLS
            // begins.
            useHttps(ssl.socketFactory, true)
            dispatcher = object : Dispatcher() {
                // After each response, which first answers the CONNECT, the socket switches to TLS
                // for the tunnel.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // CONNECT gets a bare 200 and is not recorded, so requests holds only provider
                    // URLs.
                    if (request.method == "CONNECT") return MockResponse()
                    // Inside the tunnel the path carries no host, so the full URL is rebuilt from
                    // the Host header.
                    val url = "https://" + request.getHeader("Host") + request.path
                    requests += url
                    return route(url, request)
                }
            }
            start()
        }
        // Set at every start too: another test may have cleared them
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port.toString())
    }

    private fun sslContext(): SSLContext {
        // keytool will not write into an existing empty file, so only the fresh name is kept.
        val file = File.createTempFile("sync", ".p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "secret",
                "-keypass", "secret", "-dname", "CN=test", "-validity", "2")
                .inheritIO().start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "secret".toCharArray()) }
        // The same keystore serves as the trust store, which is what makes the self-signed
        // certificate trusted.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    fun ok(body: String) = MockResponse().setBody(body)
    fun ok(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))
    fun status(code: Int, body: String = "") = MockResponse().setResponseCode(code).setBody(body)

    /** A small Across Lite file from the model's test generator; [title] tells puzzles apart. */
    fun puz(title: String): ByteArray = PuzMaker.puz(PuzMaker.grid, listOf("1a", "1d", "2d", "3a"), title = title)
}
