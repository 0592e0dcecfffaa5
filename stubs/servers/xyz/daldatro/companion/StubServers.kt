package xyz.daldatro.companion

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the three servers the app names, which cannot be had here: origin.example (the
 * Daldatro web app), updates.example (the update service) and companion-host.example (cast
 * enrollment and signalling). One HTTPS server on 127.0.0.1:443 answers all three by Host header;
 * stubs/hosts points the names at this machine and the build's target/stub-tls.p12 (the JVM's
 * trust store, see pom.xml) holds its certificate. Started once per JVM, by tests and the start
 * command.
 */
object StubServers {
    val server: MockWebServer by lazy {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            // HTTP/1.1 keeps the Host header that picks the part (and WebSockets need it).
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    when (request.getHeader("Host")?.substringBefore(':')) {
                        "updates.example" -> UpdateHost.dispatch(request)
                        "origin.example" -> OriginHost.dispatch(request)
                        "companion-host.example" -> CompanionHost.dispatch(request)
                        else -> MockResponse().setResponseCode(404)
                    }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun start() = server
}
