// Stand-in for the app-update server (apk-updates.example, HTTPS on 127.0.0.1:443 with the project's
// test server certificate, see stubs/hosts): GET /install/apk answers with the newest APK of its folder
// (stubs/apk-updates/, files named <versionCode>.apk) as application/vnd.android.package-archive, with
// that version code in the X-APK-Version-Code header; anything else is 404.
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AppUpdateStandIn(private val folder: File = File("stubs/apk-updates"), private val port: Int = 443) : AutoCloseable {
    private var server: HttpsServer? = null

    fun start(): AppUpdateStandIn {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File("stubs/tls/server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, "changeit".toCharArray()) }.keyManagers
        // Port 443 is shared with the back-office stand-in (and other test runs): wait for it.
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
        created.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        created.createContext("/") { exchange ->
            val newest = folder.listFiles { file -> file.name.matches(Regex("""\d+\.apk""")) }
                ?.maxByOrNull { it.nameWithoutExtension.toLong() }
            if (exchange.requestMethod != "GET" || exchange.requestURI.path != "/install/apk" || newest == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val bytes = newest.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.responseHeaders.add("X-APK-Version-Code", newest.nameWithoutExtension)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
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

/** Serves the update stand-in on 127.0.0.1:443 from the given folder (stubs/apk-updates when none is given). */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: "stubs/apk-updates")
    AppUpdateStandIn(folder).start()
    println("App-update stand-in (apk-updates.example) on https://127.0.0.1:443, APKs from ${folder.absolutePath}")
}
