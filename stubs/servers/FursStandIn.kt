// Stand-in for the FURS (Slovenian tax authority) fiscal cash-register service: the invoice and the
// business-premise endpoints over mutual TLS on blagajne-test.fu.gov.si:9002 and
// blagajne.fu.gov.si:9003 (both at 127.0.0.1, see stubs/hosts). It checks the JWS (RS256) against
// the client certificate, checks the fields the app sends, keeps the registered business premises
// and answers in a JWS signed with the server key (stubs/tls/server.p12).
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class FursStandIn(tlsDir: File = File("stubs/tls"), private val ports: List<Int> = listOf(9002, 9003)) {
    private val password = "changeit".toCharArray()
    private val serverStore = KeyStore.getInstance("PKCS12").apply {
        File(tlsDir, "server.p12").inputStream().use { load(it, password) }
    }
    private val serverKey = serverStore.getKey("server", password) as PrivateKey
    private val serverCertificate = serverStore.getCertificate("server") as X509Certificate
    private val caStore = KeyStore.getInstance("PKCS12").apply {
        File(tlsDir, "ca.p12").inputStream().use { load(it, password) }
    }

    // Default providers, as the app's code uses: under Robolectric the SSLContext and the
    // TrustManagerFactory are Conscrypt's (the first provider). SunJSSE's engine can't start there:
    // its table of named groups asks the first provider for EC parameters that Conscrypt refuses.
    private val sslContext = SSLContext.getInstance("TLS").apply {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(serverStore, password) }
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", caStore.getCertificate("ca"))
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        init(keyManagers.keyManagers, trustManagers.trustManagers, null)
    }

    /** Registered premises per port (environment): "taxNumber/premiseId". */
    private val premises = ConcurrentHashMap<Int, MutableSet<String>>()
    private var servers = emptyList<HttpsServer>()

    @Synchronized
    fun start(): FursStandIn {
        if (servers.isNotEmpty()) return this
        servers = ports.map { port ->
            bind(port).apply {
                httpsConfigurator = object : HttpsConfigurator(sslContext) {
                    override fun configure(params: HttpsParameters) {
                        params.setSSLParameters(sslContext.defaultSSLParameters.apply { needClientAuth = true })
                    }
                }
                createContext("/v1/cash_registers/invoices") { handle(it as HttpsExchange, port, register = false) }
                createContext("/v1/cash_registers/invoices/register") { handle(it as HttpsExchange, port, register = true) }
                start()
            }
        }
        return this
    }

    /** Another test run on this machine may hold the port for a while: wait up to a minute. */
    private fun bind(port: Int): HttpsServer {
        val deadline = System.nanoTime() + 60_000_000_000L
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            } catch (busy: BindException) {
                if (System.nanoTime() > deadline) throw busy
                Thread.sleep(200)
            }
        }
    }

    /** Stops listening; the registered premises are kept for a later start(). */
    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        servers = emptyList()
    }

    private fun handle(exchange: HttpsExchange, port: Int, register: Boolean) {
        try {
            respond(exchange, port, register)
        } finally {
            exchange.close()
        }
    }

    private fun respond(exchange: HttpsExchange, port: Int, register: Boolean) {
        val path = exchange.requestURI.path.trimEnd('/')
        val expected = if (register) "/v1/cash_registers/invoices/register" else "/v1/cash_registers/invoices"
        if (exchange.requestMethod != "POST" || path != expected) {
            return reply(exchange, 404, "Not found")
        }
        val client = exchange.sslSession.peerCertificates.first() as X509Certificate
        val token = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("token") }
            .getOrElse { return reply(exchange, 400, "Body must be {\"token\": \"<JWS>\"}") }
        val root = if (register) "BusinessPremiseResponse" else "InvoiceResponse"
        val payload = try {
            verifiedPayload(token, client)
        } catch (error: Exception) {
            return answer(exchange, root, null, "S002", "JWS ni veljaven: ${error.message}")
        }
        val messageId = payload.optJSONObject(if (register) "BusinessPremiseRequest" else "InvoiceRequest")
            ?.optJSONObject("Header")?.optString("MessageID")
        try {
            val taxNumber = taxNumberOf(client)
            if (register) registerPremise(payload, taxNumber, port) else checkInvoice(payload, taxNumber, port)
        } catch (error: FursError) {
            return answer(exchange, root, messageId, error.code, error.message!!)
        } catch (error: Exception) {
            return answer(exchange, root, messageId, "S001", "Sporocilo ni v skladu s shemo: ${error.message}")
        }
        val body = JSONObject().put("Header", header(messageId))
        if (!register) body.put("UniqueInvoiceID", UUID.randomUUID().toString())
        reply(exchange, 200, signedToken(JSONObject().put(root, body)))
    }

    private class FursError(val code: String, message: String) : Exception(message)

    private fun verifiedPayload(token: String, client: X509Certificate): JSONObject {
        val parts = token.split('.')
        require(parts.size == 3) { "Sporocilo ni JWS." }
        val header = JSONObject(decode(parts[0]).toString(Charsets.UTF_8))
        require(header.optString("alg") == "RS256") { "Podpis mora biti RS256." }
        require(header.optString("serial") == client.serialNumber.toString()) { "Serijska stevilka ne ustreza potrdilu." }
        require(header.optString("subject_name") == client.subjectX500Principal.name) { "subject_name ne ustreza potrdilu." }
        require(header.optString("issuer_name") == client.issuerX500Principal.name) { "issuer_name ne ustreza potrdilu." }
        val valid = Signature.getInstance("SHA256withRSA").run {
            initVerify(client.publicKey)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            verify(decode(parts[2]))
        }
        require(valid) { "Podpis sporocila ni veljaven." }
        return JSONObject(decode(parts[1]).toString(Charsets.UTF_8))
    }

    private fun registerPremise(payload: JSONObject, taxNumber: String, port: Int) {
        val request = payload.getJSONObject("BusinessPremiseRequest")
        checkHeader(request.getJSONObject("Header"))
        val premise = request.getJSONObject("BusinessPremise")
        checkTaxNumber(premise, taxNumber)
        val premiseId = mark(premise.getString("BusinessPremiseID"), "BusinessPremiseID")
        val identifier = premise.getJSONObject("BPIdentifier")
        val realEstate = identifier.optJSONObject("RealEstateBP")
        if (realEstate != null) {
            realEstate.getJSONObject("PropertyID")
            val address = realEstate.getJSONObject("Address")
            listOf("Street", "HouseNumber", "Community", "City", "PostalCode").forEach { field ->
                require(address.getString(field).isNotBlank()) { "Address.$field" }
            }
        } else {
            require(identifier.getString("PremiseType") in setOf("A", "B", "C")) { "PremiseType" }
        }
        LocalDate.parse(premise.getString("ValidityDate"))
        val suppliers = premise.getJSONArray("SoftwareSupplier")
        require(suppliers.length() > 0 && (0 until suppliers.length()).all { TAX_NUMBER.matches(suppliers.getJSONObject(it).get("TaxNumber").toString()) }) {
            "SoftwareSupplier"
        }
        val registered = premises.getOrPut(port) { ConcurrentHashMap.newKeySet() }
        if (premise.optString("ClosingTag") == "Z") registered.remove("$taxNumber/$premiseId") else registered.add("$taxNumber/$premiseId")
    }

    private fun checkInvoice(payload: JSONObject, taxNumber: String, port: Int) {
        val request = payload.getJSONObject("InvoiceRequest")
        checkHeader(request.getJSONObject("Header"))
        val invoice = request.getJSONObject("Invoice")
        checkTaxNumber(invoice, taxNumber)
        LocalDateTime.parse(invoice.getString("IssueDateTime"), DATE_TIME)
        require(invoice.getString("NumberingStructure") in setOf("B", "C")) { "NumberingStructure" }
        val premiseId = checkIdentifier(invoice.getJSONObject("InvoiceIdentifier"), "InvoiceIdentifier")
        BigDecimal(invoice.get("InvoiceAmount").toString())
        BigDecimal(invoice.get("PaymentAmount").toString())
        val taxes = invoice.getJSONArray("TaxesPerSeller")
        (0 until taxes.length()).forEach { index ->
            taxes.getJSONObject(index).optJSONArray("VAT")?.let { vat -> checkVat(vat) }
        }
        require(TAX_NUMBER.matches(invoice.get("OperatorTaxNumber").toString())) { "OperatorTaxNumber" }
        require(Regex("^[0-9a-f]{32}$").matches(invoice.getString("ProtectedID"))) { "ProtectedID" }
        invoice.optJSONArray("ReferenceInvoice")?.let { references ->
            (0 until references.length()).forEach { index ->
                val reference = references.getJSONObject(index)
                checkIdentifier(reference.getJSONObject("ReferenceInvoiceIdentifier"), "ReferenceInvoiceIdentifier")
                LocalDateTime.parse(reference.getString("ReferenceInvoiceIssueDateTime"), DATE_TIME)
            }
        }
        if ("$taxNumber/$premiseId" !in premises[port].orEmpty()) {
            throw FursError("S006", "Poslovni prostor $premiseId ni registriran.")
        }
    }

    private fun checkVat(vat: JSONArray) {
        (0 until vat.length()).forEach { index ->
            val row = vat.getJSONObject(index)
            listOf("TaxRate", "TaxableAmount", "TaxAmount").forEach { field -> BigDecimal(row.get(field).toString()) }
        }
    }

    private fun checkIdentifier(identifier: JSONObject, name: String): String {
        mark(identifier.getString("ElectronicDeviceID"), "$name.ElectronicDeviceID")
        require(Regex("^[0-9]{1,20}$").matches(identifier.getString("InvoiceNumber"))) { "$name.InvoiceNumber" }
        return mark(identifier.getString("BusinessPremiseID"), "$name.BusinessPremiseID")
    }

    private fun checkHeader(header: JSONObject) {
        UUID.fromString(header.getString("MessageID"))
        // Only a non-blank DateTime is required here, while the FURS schema requires a date-time
        // value in this field.
        require(header.getString("DateTime").isNotBlank()) { "Header.DateTime" }
    }

    private fun checkTaxNumber(node: JSONObject, taxNumber: String) {
        if (node.get("TaxNumber").toString() != taxNumber) {
            throw FursError("S002", "Davcna stevilka ${node.get("TaxNumber")} ne ustreza potrdilu.")
        }
    }

    private fun mark(value: String, name: String): String = value.also {
        require(Regex("^[0-9A-Za-z]{1,20}$").matches(it)) { name }
    }

    /** The cash register's tax number: the 8-digit OU of the client certificate's subject. */
    private fun taxNumberOf(client: X509Certificate): String =
        Regex("OU=([1-9][0-9]{7})").find(client.subjectX500Principal.name)?.groupValues?.get(1)
            ?: throw FursError("S002", "Potrdilo ne vsebuje davcne stevilke.")

    private fun header(messageId: String?) = JSONObject()
        .put("MessageID", messageId?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString())
        .put("DateTime", DATE_TIME.format(LocalDateTime.now(ZoneId.of("Europe/Ljubljana"))))

    private fun answer(exchange: HttpsExchange, root: String, messageId: String?, code: String, message: String) {
        val error = JSONObject().put("ErrorCode", code).put("ErrorMessage", message)
        reply(exchange, 200, signedToken(JSONObject().put(root, JSONObject().put("Header", header(messageId)).put("Error", error))))
    }

    private fun signedToken(payload: JSONObject): String {
        val header = JSONObject()
            .put("alg", "RS256")
            .put("subject_name", serverCertificate.subjectX500Principal.name)
            .put("issuer_name", serverCertificate.issuerX500Principal.name)
            .put("serial", serverCertificate.serialNumber.toString())
        val input = "${encode(header.toString().toByteArray())}.${encode(payload.toString().toByteArray())}"
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(serverKey)
            update(input.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return JSONObject().put("token", "$input.${encode(signature)}").toString()
    }

    private fun reply(exchange: HttpsExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json; charset=UTF-8" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(text: String) = Base64.getUrlDecoder().decode(text)

    companion object {
        private val TAX_NUMBER = Regex("^[1-9][0-9]{7}$")
        private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}

/** Runs the stand-in until the process is stopped (see README). */
fun main() {
    FursStandIn().start()
    println("FURS stand-in on 127.0.0.1:9002 (test) and 127.0.0.1:9003 (production)")
    Thread.currentThread().join()
}
