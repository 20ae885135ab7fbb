/*
 * Serves HTTPS from a MockWebServer with one held certificate naming the Innertube, YouTube page
 * and media hosts. That certificate is written to a temporary PKCS12 trust store, and the JVM's
 * https proxy and trust-store system properties are pointed at the server and that store. A
 * CONNECT is answered 200 and the socket then switches to TLS, so each tunnelled request reaches
 * `handle` under its real host. The properties are JVM-wide, so `start` has to run before the code
 * under test opens connections, and `stop` has to run afterwards.
 */
package app.fenvitec.core.youtube

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A MockWebServer that this JVM takes as its https proxy and trusts, so that the code's default
 * clients reach it at their own https URLs. [stop] clears the settings again.
 */
class TunnelServer(private val handle: (RecordedRequest) -> MockResponse) : Dispatcher() {
    private val server = MockWebServer()

    fun start(): TunnelServer {
        // The certificate lists each host a client connects to through the tunnel, so TLS hostname
        // checks pass.
        val held = HeldCertificate.Builder()
            .addSubjectAlternativeName("youtubei.googleapis.com")
            .addSubjectAlternativeName("www.youtube.com")
            .addSubjectAlternativeName(MEDIA_HOST)
            .build()
        val trustStore = File.createTempFile("tunnel", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            // Loading with nulls creates an empty store, which then receives the one certificate.
            load(null, null)
            setCertificateEntry("tunnel", held.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        server.dispatcher = this
        // The second argument makes the server act as a tunnel proxy. It reads the CONNECT in
        // plain HTTP first and only then starts TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), true)
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        // The JVM reads the trust store when its default SSL context is first created, so this
        // only takes effect if that has not happened yet in this JVM.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        return this
    }

    fun stop() {
        listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .forEach(System::clearProperty)
        server.shutdown()
    }

    /**
     * Marks each answer so that the connection is upgraded to TLS once the CONNECT reply has been
     * sent.
     */
    override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }

    override fun dispatch(request: RecordedRequest) =
        if (request.method == "CONNECT") MockResponse() else handle(request)

    companion object {
        const val MEDIA_HOST = "rr1.googlevideo.com"
        private const val PASSWORD = "tunnel"
    }
}
