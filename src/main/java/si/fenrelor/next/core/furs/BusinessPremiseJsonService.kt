/*
 * Registers a business premise with the FURS cash register service and reports whether the service
 * accepted it. `submit` runs the steps in a fixed order: it validates the settings, loads the
 * PKCS12 key material, builds the request JSON and signs it as a compact JWS token with RS256. It
 * then posts the token over mutual TLS using the same certificate file, decodes the payload of the
 * returned token and looks for an error node. No state is kept between calls, so each submission
 * builds its own message ID, signature and SSL context.
 */
package si.fenrelor.next.core.furs

import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.model.BusinessSettings

class BusinessPremiseJsonService {

    /**
     * Returns a result only when the exchange completes. Validation failures, I/O errors and
     * non-2xx HTTP statuses are thrown as exceptions instead. Success means the decoded response
     * has no BusinessPremiseResponse.Error object, so a response without BusinessPremiseResponse
     * at all also counts as success. Blank error code or message fields become null.
     */
    fun submit(
        settings: BusinessSettings,
        trustedServerCertificates: List<ByteArray> = emptyList()
    ): BusinessPremiseSubmissionResult {
        // Validation has to run first, because it rejects blank certificate settings; that lets
        // the later requireNotNull calls on the certificate path and password pass.
        validate(settings)

        // The random ID goes into the request header and into the result, so callers can match the
        // submission with the service's records.
        val messageId = UUID.randomUUID().toString()
        val keyMaterial = Pkcs12CertificateLoader.loadKeyMaterial(
            requireNotNull(settings.certificatePath),
            requireNotNull(settings.certificatePassword)
        )
        val requestPayload = buildRequestPayload(settings, messageId)
        val requestPayloadJson = requestPayload.toString()
        val signedToken = signPayload(requestPayloadJson, keyMaterial)
        val rawResponse = postJsonToken(settings, signedToken, trustedServerCertificates)
        val responsePayloadJson = decodeResponsePayload(rawResponse)
        val responsePayload = JSONObject(responsePayloadJson)
        val errorNode = responsePayload
            .optJSONObject("BusinessPremiseResponse")
            ?.optJSONObject("Error")

        return BusinessPremiseSubmissionResult(
            success = errorNode == null,
            messageId = messageId,
            requestPayload = requestPayloadJson,
            signedToken = signedToken,
            responseBody = rawResponse,
            decodedResponsePayload = responsePayloadJson,
            errorCode = errorNode?.optString("ErrorCode")?.takeIf(String::isNotBlank),
            errorMessage = errorNode?.optString("ErrorMessage")?.takeIf(String::isNotBlank)
        )
    }

    /**
     * Each failed require throws IllegalArgumentException with the message shown. The premise and
     * device marks are trimmed before matching, so " P1 " passes and a blank mark fails the 1 to
     * 20 character rule.
     */
    private fun validate(settings: BusinessSettings) {
        require(settings.companyTaxNumber.isNotBlank()) { "Davcna stevilka podjetja manjka." }
        require(settings.businessPremiseId.isNotBlank()) { "Oznaka poslovnega prostora manjka." }
        require(MARK_REGEX.matches(settings.businessPremiseId.trim())) {
            "Oznaka poslovnega prostora lahko vsebuje samo crke in stevilke."
        }
        require(MARK_REGEX.matches(settings.electronicDeviceId.trim())) {
            "Oznaka elektronske naprave lahko vsebuje samo crke in stevilke."
        }
        require(settings.softwareSupplierTaxNumber.isNotBlank()) { "Davcna stevilka dobavitelja programske opreme manjka." }
        // These calls only check the tax numbers and discard the result. Non-digits are stripped
        // first, so "SI 12345678" is accepted.
        normalizeTaxNumber(settings.companyTaxNumber, "Davcna stevilka podjetja")
        normalizeTaxNumber(settings.softwareSupplierTaxNumber, "Davcna stevilka dobavitelja programske opreme")
        require(!settings.certificatePath.isNullOrBlank()) { "FURS certifikat ni nastavljen." }
        require(!settings.certificatePassword.isNullOrBlank()) { "Geslo FURS certifikata manjka." }

        // STALNI needs a full address; A, B and C need nothing more. Any other value, including an
        // unexpected case such as "stalni", falls through to require(false), which always throws.
        when (settings.premiseType) {
            "STALNI" -> {
                require(!settings.premiseStreet.isNullOrBlank()) { "Za stalni poslovni prostor manjka ulica." }
                require(!settings.premiseHouseNumber.isNullOrBlank()) { "Za stalni poslovni prostor manjka hisna stevilka." }
                require(!settings.premiseCommunity.isNullOrBlank()) { "Za stalni poslovni prostor manjka naselje." }
                require(!settings.premiseCity.isNullOrBlank()) { "Za stalni poslovni prostor manjka posta." }
                require(!settings.premisePostalCode.isNullOrBlank()) { "Za stalni poslovni prostor manjka postna stevilka." }
            }
            "A",
            "B",
            "C" -> Unit
            else -> require(false) { "Vrsta poslovnega prostora ni podprta." }
        }
    }

    private fun buildRequestPayload(settings: BusinessSettings, messageId: String): JSONObject {
        // The formatter writes a literal Z, which is correct only because the instant is converted
        // to the UTC offset first.
        val header = JSONObject()
            .put("MessageID", messageId)
            .put("DateTime", DATE_TIME_FORMATTER.format(Instant.now().atOffset(ZoneOffset.UTC)))

        // Tax numbers are converted to Int so they are written to the JSON as numbers, not
        // strings.
        val taxNumber = normalizeTaxNumber(settings.companyTaxNumber, "Davcna stevilka podjetja")
        val softwareSupplierTaxNumber = normalizeTaxNumber(
            settings.softwareSupplierTaxNumber,
            "Davcna stevilka dobavitelja programske opreme"
        )

        // ValidityDate falls back to today's ISO date in the system default zone when
        // premiseValidFrom is null or blank. SoftwareSupplier is an array holding a single entry.
        val businessPremiseNode = JSONObject()
            .put("TaxNumber", taxNumber)
            .put("BusinessPremiseID", settings.businessPremiseId.trim())
            .put(
                "BPIdentifier",
                buildBpIdentifier(settings)
            )
            .put("ValidityDate", settings.premiseValidFrom.orEmpty().ifBlank { LocalDate.now().toString() })
            .put(
                "SoftwareSupplier",
                JSONArray().put(
                    JSONObject().put("TaxNumber", softwareSupplierTaxNumber)
                )
            )

        // Notes are sent only when something remains after trimming.
        settings.specialNotes?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { businessPremiseNode.put("SpecialNotes", it) }

        // Only the presence of a closing date matters here; the date value itself is never put
        // into the request.
        if (!settings.premiseClosedAt.isNullOrBlank()) {
            businessPremiseNode.put("ClosingTag", "Z")
        }

        return JSONObject()
            .put(
                "BusinessPremiseRequest",
                JSONObject()
                    .put("Header", header)
                    .put("BusinessPremise", businessPremiseNode)
            )
    }

    /**
     * STALNI premises are described by a RealEstateBP block with property and address data. Every
     * other accepted type sends only its type letter under PremiseType.
     */
    private fun buildBpIdentifier(settings: BusinessSettings): JSONObject =
        if (settings.premiseType == "STALNI") {
            // Each cadastral field is added only when it parses as an integer. Non-numeric input
            // is silently left out, so PropertyID can end up as an empty object.
            val propertyId = JSONObject()
                .also { property ->
                    settings.cadastralMunicipality?.takeIf(String::isNotBlank)?.toIntOrNull()
                        ?.let { property.put("CadastralNumber", it) }
                    settings.buildingNumber?.takeIf(String::isNotBlank)?.toIntOrNull()
                        ?.let { property.put("BuildingNumber", it) }
                    settings.buildingPartNumber?.takeIf(String::isNotBlank)?.toIntOrNull()
                        ?.let { property.put("BuildingSectionNumber", it) }
                }
            // The house number is split into its parts, for example "12a" becomes HouseNumber "12"
            // and HouseNumberAdditional "a". "12 a" does not match the pattern, so the whole
            // string goes into HouseNumber.
            val address = JSONObject()
                .put("Street", settings.premiseStreet)
                .put("HouseNumber", splitHouseNumber(settings.premiseHouseNumber.orEmpty()).first)
                .also { jsonObject ->
                    splitHouseNumber(settings.premiseHouseNumber.orEmpty())
                        .second
                        ?.let { addition -> jsonObject.put("HouseNumberAdditional", addition) }
                }
                .put("Community", settings.premiseCommunity)
                .put("City", settings.premiseCity)
                .put("PostalCode", settings.premisePostalCode)

            JSONObject().put(
                "RealEstateBP",
                JSONObject()
                    .put("PropertyID", propertyId)
                    .put("Address", address)
            )
        } else {
            JSONObject().put("PremiseType", settings.premiseType)
        }

    private fun splitHouseNumber(value: String): Pair<String, String?> {
        val trimmed = value.trim()
        // The value must match in full: leading digits followed immediately by a letter and
        // anything after it. Otherwise the trimmed input is returned unchanged with no addition.
        val match = HOUSE_NUMBER_REGEX.matchEntire(trimmed) ?: return trimmed to null
        val number = match.groupValues[1]
        val addition = match.groupValues[2].takeIf(String::isNotBlank)
        return number to addition
    }

    /**
     * "SI12345678" gives 12345678, while "01234567" and "1234567" fail the rule of eight digits
     * with no leading zero. The result is at most 99999999, so it always fits in an Int.
     */
    private fun normalizeTaxNumber(value: String, fieldName: String): Int {
        val digitsOnly = value.filter(Char::isDigit)
        require(TAX_NUMBER_REGEX.matches(digitsOnly)) {
            "$fieldName mora vsebovati 8 stevk brez SI in brez vodilne nicle."
        }
        return digitsOnly.toInt()
    }

    /**
     * Builds the compact form base64url(header).base64url(payload).base64url(signature). The
     * header carries the certificate's subject, issuer and decimal serial number so the service
     * can identify the signer.
     */
    private fun signPayload(payload: String, keyMaterial: Pkcs12KeyMaterial): String {
        val header = JSONObject()
            .put("alg", "RS256")
            .put("subject_name", keyMaterial.info.subjectName)
            .put("issuer_name", keyMaterial.info.issuerName)
            .put("cty", "application/json")
            .put("typ", "JOSE")
            .put("serial", keyMaterial.certificate.serialNumber.toString())
            .toString()

        val encodedHeader = base64UrlEncode(header.toByteArray(StandardCharsets.UTF_8))
        val encodedPayload = base64UrlEncode(payload.toByteArray(StandardCharsets.UTF_8))
        val signingInput = "$encodedHeader.$encodedPayload"
        // The signature covers the UTF-8 bytes of the encoded "header.payload" string, not the raw
        // JSON, as JWS requires.
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keyMaterial.privateKey)
            update(signingInput.toByteArray(StandardCharsets.UTF_8))
        }.sign()

        return "$signingInput.${base64UrlEncode(signature)}"
    }

    private fun postJsonToken(
        settings: BusinessSettings,
        signedToken: String,
        trustedServerCertificates: List<ByteArray>
    ): String {
        // Only the exact value "PRODUCTION" selects the production host; any other value,
        // including null, goes to the test host.
        val url = if (settings.fursEnvironment == "PRODUCTION") {
            URL("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices/register")
        } else {
            URL("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices/register")
        }

        // The client certificate used for mutual TLS comes from the same PKCS12 file that signed
        // the token.
        val sslContext = createSslContext(
            certificatePath = requireNotNull(settings.certificatePath),
            password = requireNotNull(settings.certificatePassword),
            tlsMode = settings.tlsMode,
            trustedServerCertificates = trustedServerCertificates
        )
        // Connecting times out after 10 seconds and reading after 20 seconds. doOutput must be set
        // before the output stream is requested.
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = sslContext.socketFactory
            connectTimeout = 10_000
            readTimeout = 20_000
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
        }

        val body = JSONObject()
            .put("token", signedToken)
            .toString()

        // Closing the writer with use flushes the body and closes the request stream before the
        // response is read.
        OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
            writer.write(body)
        }

        // Reading responseCode waits for the server's reply. For error statuses the body comes
        // from errorStream, which can be null; that case ends in the "no response" error below.
        val responseStream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        val response = responseStream?.use { stream ->
            String(stream.readBytes(), StandardCharsets.UTF_8)
        } ?: error("FURS ni vrnil odziva.")

        // A non-2xx status throws IllegalStateException carrying the status and body, so error
        // details sent this way never reach the Error node check in submit.
        if (connection.responseCode !in 200..299) {
            error("FURS napaka HTTP ${connection.responseCode}: $response")
        }
        return response
    }

    private fun createSslContext(
        certificatePath: String,
        password: String,
        tlsMode: String,
        trustedServerCertificates: List<ByteArray>
    ): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(certificatePath).use { input ->
            keyStore.load(input, password.toCharArray())
        }

        // The key password is assumed to equal the store password.
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password.toCharArray())

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // When certificates are given, the server is checked against exactly these entries, else
        // against the platform's trusted CAs. Each index gives a distinct alias, such as
        // furs-server-0 and furs-server-1, so no entry overwrites another.
        if (trustedServerCertificates.isNotEmpty()) {
            val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            val certificateFactory = CertificateFactory.getInstance("X.509")
            trustedServerCertificates.forEachIndexed { index, certificateBytes ->
                val certificate = ByteArrayInputStream(certificateBytes).use(certificateFactory::generateCertificate)
                trustStore.setCertificateEntry("furs-server-$index", certificate)
            }
            trustManagerFactory.init(trustStore)
        } else {
            trustManagerFactory.init(null as KeyStore?)
        }

        // Only "TLS_1_3" selects TLSv1.3; every other value gets TLSv1.2. Passing null for the
        // random source uses the platform default.
        return SSLContext.getInstance(if (tlsMode == "TLS_1_3") "TLSv1.3" else "TLSv1.2").apply {
            init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, null)
        }
    }

    /**
     * The response body must be JSON with a token field. Only the token's middle segment, the
     * payload, is decoded and returned.
     */
    private fun decodeResponsePayload(rawResponse: String): String {
        val token = JSONObject(rawResponse).optString("token")
        require(token.isNotBlank()) { "FURS odgovor ne vsebuje token polja." }
        // The token must split into exactly three dot-separated parts: header, payload and
        // signature.
        val parts = token.split('.')
        require(parts.size == 3) { "FURS odgovor ni veljaven JWS token." }
        return String(base64UrlDecode(parts[1]), StandardCharsets.UTF_8)
    }

    /**
     * The URL-safe alphabet without padding is the encoding JWS segments use.
     */
    private fun base64UrlEncode(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    private fun base64UrlDecode(value: String): ByteArray {
        // Restore the padding that base64url tokens usually omit.
        val padding = (4 - value.length % 4) % 4
        // A segment of length 10 gets (4 - 2) % 4 = 2 padding characters, while one of length 12
        // gets (4 - 0) % 4 % 4 = 0.
        return Base64.getUrlDecoder().decode(value + "=".repeat(padding))
    }

    /**
     * MARK_REGEX allows 1 to 20 ASCII letters or digits. HOUSE_NUMBER_REGEX needs a letter right
     * after the digits for an addition to be split off.
     */
    companion object {
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        private val HOUSE_NUMBER_REGEX = Regex("^(\\d+)([A-Za-z].*)$")
        private val TAX_NUMBER_REGEX = Regex("^[1-9][0-9]{7}$")
        private val MARK_REGEX = Regex("^[0-9A-Za-z]{1,20}$")
    }
}
