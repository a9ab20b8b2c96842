// Stand-in for the back office and the company lookup: the HTTPS listener both use (BackofficeStandIn,
// CompanyLookupStandIn), with the project's test server certificate, and a main that serves both.
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

abstract class SyncHttpsStandIn(private val port: Int = 443) : AutoCloseable {
    private var server: HttpsServer? = null
    private val otherHosts = mutableMapOf<String, SyncHttpsStandIn>()

    /** Also answers for [host] (chosen by the Host header), as one machine's port 443 serves both. */
    fun alsoServe(host: String, standIn: SyncHttpsStandIn): SyncHttpsStandIn = apply { otherHosts[host] = standIn }

    /** Answers one request; [path] is the decoded path, [query] the raw query. */
    protected abstract fun handle(method: String, path: String, query: String?, exchange: HttpExchange): Reply

    protected data class Reply(val status: Int, val body: String?)

    fun start(): SyncHttpsStandIn {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File("stubs/tls/server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, "changeit".toCharArray()) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        // Port 443 is shared with other stand-ins (and other test runs on this machine): wait for it.
        val deadline = System.currentTimeMillis() + 180_000
        var created: HttpsServer? = null
        while (created == null) {
            try {
                created = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            } catch (busy: BindException) {
                if (System.currentTimeMillis() > deadline) throw busy
                Thread.sleep(500)
            }
        }
        created.httpsConfigurator = HttpsConfigurator(tls)
        created.executor = Executors.newCachedThreadPool()
        created.createContext("/") { exchange ->
            val reply = try {
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                (otherHosts[host] ?: this).handle(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, exchange)
            } catch (error: Exception) {
                Reply(500, """{"error":"${error.message.orEmpty().replace("\"", "'")}"}""")
            }
            val bytes = reply.body?.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
            bytes?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        created.start()
        server = created
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }
}

/** Runs both stand-ins on 127.0.0.1:443 until stopped (from the test classes; see README). */
fun main() {
    BackofficeStandIn().alsoServe("ddv.inetis.com", CompanyLookupStandIn()).start()
    println("Back office (backoffice.example) and company lookup (ddv.inetis.com) stand-ins on https://127.0.0.1:443")
}
