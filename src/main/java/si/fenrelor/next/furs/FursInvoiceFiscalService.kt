/*
 * Submits a closed order to the FURS cash-register invoice endpoint and turns the outcome into a
 * FiscalizationResult. fiscalize validates the config, gets cached PKCS#12 key material and an
 * SSLContext, and computes the protective mark. It then builds the InvoiceRequest JSON, wraps it
 * in an RS256 compact JWS, posts it as a token field, and decodes the payload segment of the reply
 * to read either UniqueInvoiceID or an Error block. Each request, raw response, decoded response
 * and error report is written to a per-message outbox file and mirrored to a fixed-name copy in a
 * Downloads subfolder, which the next call overwrites. The only mutable state is cachedConnection,
 * guarded by cacheLock and rebuilt whenever its key no longer matches.
 */
package si.fenrelor.next.furs

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import si.fenrelor.next.R
import si.fenrelor.next.core.furs.FiscalService
import si.fenrelor.next.core.furs.FiscalizationResult
import si.fenrelor.next.core.furs.FiscalizationStatus
import si.fenrelor.next.core.furs.FursConfig
import si.fenrelor.next.core.furs.Pkcs12CertificateLoader
import si.fenrelor.next.core.furs.Pkcs12KeyMaterial
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath

/**
 * The Context is used for the private outbox directory, the external debug copies and the raw
 * trust-certificate resources.
 */
class FursInvoiceFiscalService(
    private val context: Context
) : FiscalService {
    /**
     * Last built key material and SSLContext, together with the key they were built for; it is
     * read and replaced only inside synchronized(cacheLock) in cachedConnection.
     */
    private var cachedConnection: CachedFursConnection? = null
    private val cacheLock = Any()

    /**
     * Runs on the IO dispatcher because it does keystore, file and network I/O. A missing config,
     * path or password returns SKIPPED before any outbox file is written.
     */
    override suspend fun fiscalize(order: ClosedOrder, config: FursConfig?): FiscalizationResult =
        withContext(Dispatchers.IO) {
            if (config == null) {
                return@withContext skipped("FURS ni konfiguriran.")
            }
            // A blank path or password counts as missing, and both cases give the same message.
            val certificatePath = config.certificatePath?.takeIf { it.isNotBlank() }
                ?: return@withContext skipped("FURS certifikat ni nastavljen.")
            val certificatePassword = config.certificatePassword?.takeIf { it.isNotBlank() }
                ?: return@withContext skipped("FURS certifikat ni nastavljen.")

            // The same UUID is the Header MessageID and the file-name stem, so the request,
            // response, decoded and error files of one submission can be matched.
            val messageId = UUID.randomUUID().toString()
            // outboxFile only builds the path and creates the directory; each file is written only
            // if its step is reached.
            val requestFile = outboxFile("invoice-$messageId-request.json")
            val responseFile = outboxFile("invoice-$messageId-response.json")
            val responseDecodedFile = outboxFile("invoice-$messageId-response-decoded.json")
            val errorFile = outboxFile("invoice-$messageId-error.txt")

            // Kept outside runCatching so a mark computed before a later failure still appears in
            // the error result; it stays null if the failure happens earlier.
            var protectedId: String? = null
            runCatching {
                // Validation runs inside runCatching, so a bad premise mark, device mark,
                // numbering mode or tax number becomes a SKIPPED result with the exception
                // message.
                validateConfig(config)
                val companyTaxNumber = normalizeTaxNumber(config.taxNumber, "Davcna stevilka podjetja")
                val operatorTaxNumber = normalizeTaxNumber(order.cashierTaxNumberSnapshot, "Davcna stevilka blagajnika")
                val issueDateTime = formatInvoiceDateTime(order.closedAt)
                val messageDateTime = formatInvoiceDateTime(Instant.now())
                // Rounded to cents HALF_UP, e.g. 12.345 becomes 12.35. The same value feeds the
                // protective-mark input and InvoiceAmount/PaymentAmount, so the signed amount and
                // the sent amount match.
                val invoiceAmount = scaleMoney(order.totals.total)
                // May load the keystore and build TLS; later calls with unchanged settings reuse
                // the cached pair.
                val connection = cachedConnection(config, certificatePath, certificatePassword)
                val keyMaterial = connection.keyMaterial
                protectedId = computeProtectiveId(
                    privateKey = keyMaterial.privateKey,
                    taxNumber = companyTaxNumber,
                    issueDateTime = formatProtectiveIdDateTime(order.closedAt),
                    invoiceNumber = order.billNumber.toString(),
                    businessPremiseId = config.businessPremiseId,
                    electronicDeviceId = config.electronicDeviceId,
                    invoiceAmount = invoiceAmount
                )
                // SubsequentSubmit is set only when the order was previously RETRY_PENDING or
                // FAILED.
                val payload = buildRequestPayload(
                    messageId = messageId,
                    order = order,
                    config = config,
                    companyTaxNumber = companyTaxNumber,
                    operatorTaxNumber = operatorTaxNumber,
                    issueDateTime = issueDateTime,
                    messageDateTime = messageDateTime,
                    subsequentSubmit = order.fiscalStatus == "RETRY_PENDING" || order.fiscalStatus == "FAILED",
                    invoiceAmount = invoiceAmount,
                    protectiveId = checkNotNull(protectedId)
                )
                // The request is saved before signing and posting, so it exists even if the
                // network call fails.
                requestFile.writeText(payload)
                writePublicDebugCopy("last-invoice-request.json", payload)
                val signedToken = signPayload(payload, keyMaterial)
                val response = postJsonToken(config, signedToken, connection.sslContext)
                // The body is saved before the status check, so error responses are also kept.
                responseFile.writeText(response.body)
                writePublicDebugCopy("last-invoice-response.json", response.body)
                // error() throws IllegalStateException, which getOrElse turns into a SKIPPED
                // result whose message carries the status and body.
                if (response.statusCode !in 200..299) {
                    error("FURS napaka HTTP ${response.statusCode}: ${response.body}")
                }
                // The reply is itself a compact JWS; only its middle segment is read.
                val responseDecoded = decodeResponsePayload(response.body)
                responseDecodedFile.writeText(responseDecoded)
                writePublicDebugCopy("last-invoice-response-decoded.json", responseDecoded)
                val root = JSONObject(responseDecoded)
                val invoiceResponse = root.optJSONObject("InvoiceResponse")
                val error = invoiceResponse?.optJSONObject("Error")
                // With no Error block, success needs a non-blank UniqueInvoiceID. A missing
                // InvoiceResponse yields null and throws, and a missing ID field yields an empty
                // string and fails the blank check.
                if (error == null) {
                    val uniqueId = invoiceResponse?.optString("UniqueInvoiceID")
                        ?: throw IllegalStateException("FURS odgovor ne vsebuje EOR.")
                    if (uniqueId.isBlank()) {
                        throw IllegalStateException("FURS odgovor ne vsebuje EOR.")
                    }
                    // protectiveId and protectiveIdCode both receive the same hex string.
                    FiscalizationResult(
                        status = FiscalizationStatus.SUBMITTED,
                        uniqueInvoiceId = uniqueId,
                        protectiveId = protectedId,
                        protectiveIdCode = protectedId,
                        message = "Racun #${order.billNumber} potrjen na FURS. EOR: $uniqueId"
                    )
                } else {
                    // Missing or blank ErrorCode and ErrorMessage fall back to placeholder texts.
                    val errorCode = error.optString("ErrorCode").takeIf { it.isNotBlank() } ?: "neznana"
                    val errorMessage = error.optString("ErrorMessage").takeIf { it.isNotBlank() } ?: "Neznana FURS napaka."
                    // A FURS-reported error is SKIPPED with errorCode filled in; the exception
                    // path below does not pass an errorCode.
                    FiscalizationResult(
                        status = FiscalizationStatus.SKIPPED,
                        uniqueInvoiceId = null,
                        protectiveId = protectedId,
                        protectiveIdCode = protectedId,
                        message = "Racun #${order.billNumber} ni bil potrjen. FURS $errorCode: $errorMessage",
                        errorCode = errorCode
                    )
                }
            }.getOrElse { error ->
                errorFile.writeText(buildErrorReport(error))
                // The report is built a second time for the public copy.
                writePublicDebugCopy("last-invoice-error.txt", buildErrorReport(error))
                // Falls back to a generic text when the exception carries no message.
                FiscalizationResult(
                    status = FiscalizationStatus.SKIPPED,
                    uniqueInvoiceId = null,
                    protectiveId = protectedId,
                    protectiveIdCode = protectedId,
                    message = "Racun #${order.billNumber} ni bil potrjen: ${error.message ?: "Neznana napaka pri potrjevanju racuna."}"
                )
            }
        }

    /**
     * Marks must be 1 to 20 ASCII letters or digits after trimming, e.g. "PP1" passes and "PP-1"
     * fails.
     */
    private fun validateConfig(config: FursConfig) {
        if (!MARK_REGEX.matches(config.businessPremiseId.trim())) {
            throw IllegalArgumentException("Oznaka poslovnega prostora lahko vsebuje samo crke in stevilke.")
        }
        if (!MARK_REGEX.matches(config.electronicDeviceId.trim())) {
            throw IllegalArgumentException("Oznaka elektronske naprave lahko vsebuje samo crke in stevilke.")
        }
        // Only B or C is accepted; the value is sent unchanged as NumberingStructure.
        if (config.invoiceNumberingMode !in setOf("B", "C")) {
            throw IllegalArgumentException("Nacin stevilcenja racunov mora biti B ali C.")
        }
        // Called only to validate; fiscalize normalizes the tax number again for use.
        normalizeTaxNumber(config.taxNumber, "Davcna stevilka podjetja")
    }

    /**
     * Assembles the InvoiceRequest document with Header and Invoice and returns it as compact JSON
     * text, the exact text that is signed and saved.
     */
    private fun buildRequestPayload(
        messageId: String,
        order: ClosedOrder,
        config: FursConfig,
        companyTaxNumber: Int,
        operatorTaxNumber: Int,
        issueDateTime: String,
        messageDateTime: String,
        subsequentSubmit: Boolean,
        invoiceAmount: BigDecimal,
        protectiveId: String
    ): String {
        val taxBreakdown = buildTaxBreakdown(order.lines)
        val taxRateBlocks = JSONArray()
        taxBreakdown.vatRows.forEach { row ->
            taxRateBlocks.put(
                JSONObject()
                    .put("TaxRate", row.taxRate)
                    .put("TaxableAmount", row.taxableAmount)
                    .put("TaxAmount", row.taxAmount)
            )
        }
        // VAT appears only with at least one VAT row, and each other amount only when
        // takeIfNonZero left it non-null, so empty categories are omitted rather than sent as
        // zero.
        val taxesPerSeller = JSONObject().apply {
            if (taxBreakdown.vatRows.isNotEmpty()) {
                put("VAT", taxRateBlocks)
            }
            taxBreakdown.otherTaxesAmount?.let { put("OtherTaxesAmount", it) }
            taxBreakdown.exemptVatTaxableAmount?.let { put("ExemptVATTaxableAmount", it) }
            taxBreakdown.reverseVatTaxableAmount?.let { put("ReverseVATTaxableAmount", it) }
            taxBreakdown.nontaxableAmount?.let { put("NontaxableAmount", it) }
        }

        // TaxNumber and OperatorTaxNumber are Ints and serialize as JSON numbers, while
        // InvoiceNumber is a string. PaymentAmount is always the same as InvoiceAmount.
        val invoice = JSONObject()
            .put("TaxNumber", companyTaxNumber)
            .put("IssueDateTime", issueDateTime)
            .put("NumberingStructure", config.invoiceNumberingMode)
            .put(
                "InvoiceIdentifier",
                JSONObject()
                    .put("BusinessPremiseID", config.businessPremiseId)
                    .put("ElectronicDeviceID", config.electronicDeviceId)
                    .put("InvoiceNumber", order.billNumber.toString())
            )
            .put("InvoiceAmount", invoiceAmount)
            .put("PaymentAmount", invoiceAmount)
            .put("TaxesPerSeller", JSONArray().put(taxesPerSeller))
            .put("OperatorTaxNumber", operatorTaxNumber)
            .put("ProtectedID", protectiveId)

        // On a first submission the field is omitted entirely, not sent as false.
        if (subsequentSubmit) {
            invoice.put("SubsequentSubmit", true)
        }

        // vatId is preferred over taxNumber and blank values are skipped; with neither present no
        // customer field is written.
        order.customerSnapshot?.let { customer ->
            val customerVat = customer.vatId?.takeIf { it.isNotBlank() } ?: customer.taxNumber?.takeIf { it.isNotBlank() }
            if (customerVat != null) {
                invoice.put("CustomerVATNumber", customerVat)
            }
        }

        // Copied to a local val so the null check smart-casts it for formatInvoiceDateTime.
        val stornoOfClosedAt = order.stornoOfClosedAt
        // ReferenceInvoice is added only for a storno whose original bill number and closing time
        // are both known. Premise and device fall back to the current config when no snapshot was
        // stored.
        if (order.isStorno && order.stornoOfBillNumber != null && stornoOfClosedAt != null) {
            invoice.put(
                "ReferenceInvoice",
                JSONArray().put(
                    JSONObject()
                        .put(
                            "ReferenceInvoiceIdentifier",
                            JSONObject()
                                .put("BusinessPremiseID", order.stornoOfBusinessPremiseIdSnapshot ?: config.businessPremiseId)
                                .put("ElectronicDeviceID", order.stornoOfElectronicDeviceIdSnapshot ?: config.electronicDeviceId)
                                .put("InvoiceNumber", order.stornoOfBillNumber.toString())
                        )
                        .put(
                            "ReferenceInvoiceIssueDateTime",
                            formatInvoiceDateTime(stornoOfClosedAt)
                        )
                )
            )
        }

        return JSONObject()
            .put(
                "InvoiceRequest",
                JSONObject()
                    .put(
                        "Header",
                        JSONObject()
                            .put("MessageID", messageId)
                            .put("DateTime", messageDateTime)
                    )
                    .put("Invoice", invoice)
            )
            .toString()
    }

    /**
     * Null amounts mean the category is absent from the payload.
     */
    private data class TaxBreakdown(
        val vatRows: List<VatRow>,
        val otherTaxesAmount: BigDecimal?,
        val exemptVatTaxableAmount: BigDecimal?,
        val reverseVatTaxableAmount: BigDecimal?,
        val nontaxableAmount: BigDecimal?
    )

    private data class VatRow(
        val taxRate: BigDecimal,
        val taxableAmount: BigDecimal,
        val taxAmount: BigDecimal
    )

    /**
     * Sums line totals by tax treatment. The LinkedHashMap keeps VAT rates in first-seen order, so
     * VAT blocks follow the order of the lines.
     */
    private fun buildTaxBreakdown(lines: List<OrderLineDraft>): TaxBreakdown {
        val vatBuckets = linkedMapOf<BigDecimal, BigDecimal>()
        var exemptVatTaxableAmount = BigDecimal.ZERO
        val reverseVatTaxableAmount = BigDecimal.ZERO
        var nontaxableAmount = BigDecimal.ZERO
        var otherTaxesAmount = BigDecimal.ZERO

        lines.forEach { line ->
            val rate = line.item.taxRate.ratePercent.setScale(2)
            val lineAmount = OrderMath.lineTotal(line, BigDecimal.ZERO)
            // Any treatment other than the three listed strings goes into a VAT bucket at the
            // line's rate.
            when (line.item.taxRate.taxTreatmentType) {
                "EXEMPT" -> exemptVatTaxableAmount = exemptVatTaxableAmount.add(lineAmount)
                "NONTAXABLE" -> nontaxableAmount = nontaxableAmount.add(lineAmount)
                "OTHER_TAX" -> otherTaxesAmount = otherTaxesAmount.add(lineAmount)
                else -> vatBuckets[rate] = vatBuckets.getOrDefault(rate, BigDecimal.ZERO).add(lineAmount)
            }
        }

        // Line totals are gross; split each rate bucket into net base and VAT.
        val vatRows = vatBuckets.map { (rate, grossAmount) ->
            val total = scaleMoney(grossAmount)
            // Net base equals gross / (1 + rate/100) to cents. For example, 12.20 at 22.00 gives
            // divisor 1.220000 and base 10.00, while 10.00 at 9.50 gives 10.00 / 1.095 = 9.13.
            val taxableAmount = total.divide(
                BigDecimal.ONE.add(rate.divide(HUNDRED, 6, RoundingMode.HALF_UP)),
                2,
                RoundingMode.HALF_UP
            )
            // Tax is taken as the remainder, so base plus tax equals the rounded bucket total
            // exactly: 10.00 - 9.13 = 0.87.
            val taxAmount = scaleMoney(total.subtract(taxableAmount))
            VatRow(
                taxRate = rate,
                taxableAmount = taxableAmount,
                taxAmount = taxAmount
            )
        }

        return TaxBreakdown(
            vatRows = vatRows,
            otherTaxesAmount = otherTaxesAmount.takeIfNonZero(),
            exemptVatTaxableAmount = exemptVatTaxableAmount.takeIfNonZero(),
            reverseVatTaxableAmount = reverseVatTaxableAmount.takeIfNonZero(),
            nontaxableAmount = nontaxableAmount.takeIfNonZero()
        )
    }

    // Protective mark: MD5 hex of the RSA-SHA256 signature over the concatenated invoice fields.
    private fun computeProtectiveId(
        privateKey: PrivateKey,
        taxNumber: Int,
        issueDateTime: String,
        invoiceNumber: String,
        businessPremiseId: String,
        electronicDeviceId: String,
        invoiceAmount: BigDecimal
    ): String {
        // Fields are joined without separators in this fixed order. toPlainString keeps the amount
        // free of exponent notation, e.g. "12.35".
        val input = taxNumber.toString() +
            issueDateTime +
            invoiceNumber +
            businessPremiseId +
            electronicDeviceId +
            invoiceAmount.toPlainString()
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(privateKey)
            update(input.toByteArray(Charsets.UTF_8))
        }
        val signatureBytes = signature.sign()
        // SHA256withRSA gives a signature as long as the RSA modulus, and MD5 reduces it to 16
        // bytes, i.e. 32 lowercase hex characters.
        val digest = MessageDigest.getInstance("MD5").digest(signatureBytes)
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Builds a compact JWS of the form header.payload.signature. The header names the certificate
     * by subject, issuer and decimal serial, and every segment is base64url without padding.
     */
    private fun signPayload(payload: String, keyMaterial: Pkcs12KeyMaterial): String {
        val headerJson = JSONObject()
            .put("alg", "RS256")
            .put("subject_name", keyMaterial.info.subjectName)
            .put("issuer_name", keyMaterial.info.issuerName)
            .put("serial", keyMaterial.certificate.serialNumber.toString())
            .toString()
        val header = base64UrlEncode(headerJson.toByteArray(Charsets.UTF_8))
        val encodedPayload = base64UrlEncode(payload.toByteArray(Charsets.UTF_8))
        val signingInput = "$header.$encodedPayload"
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keyMaterial.privateKey)
            update(signingInput.toByteArray(Charsets.UTF_8))
        }
        val encodedSignature = base64UrlEncode(signature.sign())
        return "$signingInput.$encodedSignature"
    }

    /**
     * Any environment name other than PRODUCTION selects the test endpoint. Connecting is limited
     * to 10 s and each read to 20 s, and timeouts throw into fiscalize's getOrElse.
     */
    private fun postJsonToken(config: FursConfig, signedToken: String, sslContext: SSLContext): HttpResponse {
        val endpoint = when (config.environment.name) {
            "PRODUCTION" -> URL("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices")
            else -> URL("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices")
        }
        val connection = (endpoint.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = sslContext.socketFactory
            connectTimeout = 10_000
            readTimeout = 20_000
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
        }
        // The signed token is sent wrapped in a JSON object under "token".
        val body = JSONObject().put("token", signedToken).toString()
        connection.outputStream.writer(Charsets.UTF_8).use { it.write(body) }
        val responseCode = connection.responseCode
        // Success codes read the input stream and others the error stream; a null stream throws.
        val responseText = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException("FURS ni vrnil odziva.")
        // Reading responseCode again returns the value already received and makes no new request.
        return HttpResponse(connection.responseCode, responseText)
    }

    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )

    /**
     * lastModified detects a certificate replaced at the same path; it is 0 when the file is
     * missing. The password is kept only as its SHA-256 hex.
     */
    private data class FursConnectionCacheKey(
        val certificatePath: String,
        val certificateLastModified: Long,
        val passwordFingerprint: String,
        val tlsMode: String,
        val environment: String
    )

    private data class CachedFursConnection(
        val key: FursConnectionCacheKey,
        val keyMaterial: Pkcs12KeyMaterial,
        val sslContext: SSLContext
    )

    /**
     * Loads the PKCS#12 file again as the client keystore for mutual TLS, using the same password
     * for the store and the key.
     */
    private fun createSslContext(
        certificatePath: String,
        certificatePassword: String,
        tlsMode: String,
        trustedServerCertificates: List<ByteArray>
    ): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(certificatePath).use { load(it, certificatePassword.toCharArray()) }
        }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, certificatePassword.toCharArray())
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        /**
         * With certificates given, the truststore holds only these entries, so server certificates
         * are checked against them and not against the platform CA set.
         */
        if (trustedServerCertificates.isNotEmpty()) {
            val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                val certificateFactory = CertificateFactory.getInstance("X.509")
                trustedServerCertificates.forEachIndexed { index, bytes ->
                    val certificate = ByteArrayInputStream(bytes).use { certificateFactory.generateCertificate(it) }
                    setCertificateEntry("furs-server-$index", certificate)
                }
            }
            trustManagerFactory.init(trustStore)
        }
        /**
         * TLS_1_3 maps to TLSv1.3 and every other mode to TLSv1.2; the null SecureRandom selects
         * the default source.
         */
        return SSLContext.getInstance(
            when (tlsMode) {
                "TLS_1_3" -> "TLSv1.3"
                else -> "TLSv1.2"
            }
        ).apply {
            init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, null)
        }
    }

    /**
     * The key is computed outside the lock, while the compare-and-build runs inside it. A second
     * caller with the same settings waits and then reuses the result instead of loading again.
     */
    private fun cachedConnection(
        config: FursConfig,
        certificatePath: String,
        certificatePassword: String
    ): CachedFursConnection {
        val cacheKey = FursConnectionCacheKey(
            certificatePath = certificatePath,
            certificateLastModified = File(certificatePath).lastModified(),
            passwordFingerprint = sha256(certificatePassword),
            tlsMode = config.tlsMode.name,
            environment = config.environment.name
        )
        synchronized(cacheLock) {
            val current = cachedConnection
            if (current != null && current.key == cacheKey) {
                return current
            }
            // If loading or the TLS setup throws, nothing is stored and any earlier entry stays in
            // place.
            val keyMaterial = Pkcs12CertificateLoader.loadKeyMaterial(certificatePath, certificatePassword)
            val sslContext = createSslContext(
                certificatePath = certificatePath,
                certificatePassword = certificatePassword,
                tlsMode = config.tlsMode.name,
                trustedServerCertificates = loadTrustedServerCertificates(config)
            )
            return CachedFursConnection(
                key = cacheKey,
                keyMaterial = keyMaterial,
                sslContext = sslContext
            ).also {
                cachedConnection = it
                Log.i(TAG, "FURS certifikat in TLS povezava sta pripravljena za ponovno uporabo.")
            }
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    private fun decodeResponsePayload(responseBody: String): String {
        val token = JSONObject(responseBody).optString("token")
        if (token.isBlank()) {
            throw IllegalArgumentException("FURS odgovor ne vsebuje token polja.")
        }
        // A compact JWS has exactly three dot-separated parts. Only the payload is decoded; the
        // header and signature are ignored.
        val parts = token.split('.')
        if (parts.size != 3) {
            throw IllegalArgumentException("FURS odgovor ni veljaven JWS token.")
        }
        val payloadBytes = base64UrlDecode(parts[1])
        return payloadBytes.toString(Charsets.UTF_8)
    }

    private fun loadTrustedServerCertificates(config: FursConfig): List<ByteArray> {
        // The server certificate depends on the environment, and the two CA certificates are
        // always added; distinct drops any repeated resource id.
        val resourceIds = buildList {
            add(
                if (config.environment.name == "PRODUCTION") {
                    R.raw.blagajne_fu_gov_si
                } else {
                    R.raw.test_tls
                }
            )
            add(R.raw.sigov_ca)
            add(R.raw.si_trust_root)
        }.distinct()
        return resourceIds.map { resourceId ->
            context.resources.openRawResource(resourceId).use { it.readBytes() }
        }
    }

    /**
     * Path under the app's private files directory; mkdirs is a no-op when the directory exists.
     */
    private fun outboxFile(name: String): File {
        return File(context.filesDir, "furs/outbox/$name").also { it.parentFile?.mkdirs() }
    }

    /**
     * Any failure while writing the public copy is swallowed, so it never affects the
     * fiscalization result.
     */
    private fun writePublicDebugCopy(fileName: String, content: String) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                writeDownloadViaMediaStore(fileName, content)
            } else {
                writeLegacyDownloadCopy(fileName, content)
            }
        }
    }

    private fun writeLegacyDownloadCopy(fileName: String, content: String) {
        // Returns without writing when external storage is unavailable and the directory is null.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        val publicDir = File(baseDir, "ModernPOS/FURS").apply { mkdirs() }
        File(publicDir, fileName).writeText(content)
    }

    private fun writeDownloadViaMediaStore(fileName: String, content: String) {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/ModernPOS/FURS"
        // Removes an earlier copy with the same name first, so the fixed name is replaced instead
        // of MediaStore adding a renamed duplicate.
        deleteExistingDownloadCopy(resolver, fileName, relativePath)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFor(fileName))
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING=1 hides the entry from other apps while it is being written, and the
            // update below sets it to 0 to publish it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // When insert fails, nothing is written.
        val itemUri = resolver.insert(collection, values) ?: return
        resolver.openOutputStream(itemUri)?.bufferedWriter(Charsets.UTF_8)?.use { writer ->
            writer.write(content)
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(itemUri, values, null, null)
    }

    private fun deleteExistingDownloadCopy(
        resolver: ContentResolver,
        fileName: String,
        relativePath: String
    ) {
        val projection = arrayOf(MediaStore.Downloads._ID)
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?"
        // MediaStore stores RELATIVE_PATH with a trailing slash, so the argument needs one to
        // match.
        val selectionArgs = arrayOf(fileName, "$relativePath/")
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndex(MediaStore.Downloads._ID)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val uri = Uri.withAppendedPath(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    id.toString()
                )
                resolver.delete(uri, null, null)
            }
        }
    }

    private fun mimeTypeFor(fileName: String): String = when {
        fileName.endsWith(".json", ignoreCase = true) -> "application/json"
        fileName.endsWith(".txt", ignoreCase = true) -> "text/plain"
        else -> "application/octet-stream"
    }

    /**
     * Strips every non-digit, e.g. "SI 12345678" becomes 12345678. The rest must be exactly 8
     * digits with a non-zero first digit, so "SI01234567" and null both throw.
     */
    private fun normalizeTaxNumber(value: String?, label: String): Int {
        val digits = value.orEmpty().filter { it.isDigit() }
        if (!TAX_NUMBER_REGEX.matches(digits)) {
            throw IllegalArgumentException("$label mora vsebovati 8 stevk brez SI in brez vodilne nicle.")
        }
        return digits.toInt()
    }

    /**
     * Ljubljana local wall time with no offset or zone suffix.
     */
    private fun formatInvoiceDateTime(instant: Instant): String =
        INVOICE_DATE_TIME_FORMATTER.format(instant.atZone(SLOVENIA_ZONE))

    /**
     * UTC time with a literal Z appended.
     */
    private fun formatProtectiveIdDateTime(instant: Instant): String =
        PROTECTIVE_ID_DATE_TIME_FORMATTER.format(instant.atOffset(ZoneOffset.UTC))

    private fun scaleMoney(value: BigDecimal): BigDecimal =
        value.setScale(2, RoundingMode.HALF_UP)

    private fun base64UrlEncode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Restores the '=' padding that base64url omits, e.g. a length of 10 gets 2 and a multiple of
     * 4 gets none.
     */
    private fun base64UrlDecode(value: String): ByteArray {
        val missingPadding = (4 - value.length % 4) % 4
        val padded = value + "=".repeat(missingPadding)
        return Base64.getUrlDecoder().decode(padded)
    }

    /**
     * Report layout: exception class, message (empty if null), a blank line, then the full stack
     * trace.
     */
    private fun buildErrorReport(error: Throwable): String =
        StringWriter().also { writer ->
            PrintWriter(writer).use { printWriter ->
                error.printStackTrace(printWriter)
            }
        }.let { stackTrace ->
            buildString {
                appendLine(error.javaClass.name)
                appendLine(error.message.orEmpty())
                appendLine()
                append(stackTrace.toString())
            }
        }

    /**
     * Result with no invoice ID and no protective mark, used only for missing configuration.
     */
    private fun skipped(message: String): FiscalizationResult =
        FiscalizationResult(FiscalizationStatus.SKIPPED, null, null, null, message)

    private companion object {
        private const val TAG = "FursInvoiceFiscal"
        val HUNDRED: BigDecimal = BigDecimal("100")
        // Exactly 8 digits, first digit 1-9.
        val TAX_NUMBER_REGEX = Regex("^[1-9][0-9]{7}$")
        // 1 to 20 ASCII letters or digits.
        val MARK_REGEX = Regex("^[0-9A-Za-z]{1,20}$")
        val SLOVENIA_ZONE: ZoneId = ZoneId.of("Europe/Ljubljana")
        val INVOICE_DATE_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        val PROTECTIVE_ID_DATE_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
    }
}

/**
 * Rounds to cents before testing, so 0.004 becomes null and 0.005 is kept as 0.01. compareTo is
 * used because equals would also compare scale.
 */
private fun BigDecimal.takeIfNonZero(): BigDecimal? {
    val value = this.setScale(2, RoundingMode.HALF_UP)
    return if (value.compareTo(BigDecimal.ZERO) == 0) null else value
}
