/*
 * Sends card payment, refund and transaction-status requests as JSON over HTTP POST to a payment
 * terminal and turns its replies into result objects. The public authorize methods pass through
 * authorizeViaHttp, which builds a request with prepareRequest, opens a Basic-auth connection,
 * writes the body, reads the reply and hands it to parsePaymentResponse. preparePaymentRequest,
 * prepareRefundRequest and parseIntentResponse expose the build and parse halves separately, for
 * callers that deliver the message by some other route. The TerminalPaymentRequest made during
 * preparation keeps the serviceId and transactionId that queryTransactionStatusViaHttp later uses
 * to ask about the same transaction. Most network and parsing failures come back as unsuccessful
 * results carrying a message rather than as exceptions.
 */
package si.fenrelor.next.payment

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds no state between calls; every network method opens its own HttpURLConnection or Socket and
 * releases it before returning.
 */
class BesteronCardTerminalClient {
    /**
     * Card payment entry point; only fixes the payment type to PAYMENT and delegates everything
     * else to authorizeViaHttp.
     */
    suspend fun authorizePaymentViaHttp(
        amount: BigDecimal,
        saleId: String,
        terminalIpAddress: String?,
        terminalPort: Int,
        username: String,
        password: String,
        poiId: String?,
    ): TerminalPaymentResult = authorizeViaHttp(
        paymentType = TerminalPaymentType.PAYMENT,
        amount = amount,
        saleId = saleId,
        terminalIpAddress = terminalIpAddress,
        terminalPort = terminalPort,
        username = username,
        password = password,
        poiId = poiId,
    )

    /**
     * Refund entry point; same flow as authorizePaymentViaHttp, but the built JSON gains a
     * PaymentData block marking it as a refund.
     */
    suspend fun authorizeRefundViaHttp(
        amount: BigDecimal,
        saleId: String,
        terminalIpAddress: String?,
        terminalPort: Int,
        username: String,
        password: String,
        poiId: String?,
    ): TerminalPaymentResult = authorizeViaHttp(
        paymentType = TerminalPaymentType.REFUND,
        amount = amount,
        saleId = saleId,
        terminalIpAddress = terminalIpAddress,
        terminalPort = terminalPort,
        username = username,
        password = password,
        poiId = poiId,
    )

    /**
     * Runs blocking socket I/O on the IO dispatcher. The read timeout bounds how long the call
     * waits for the terminal's answer, up to 60 seconds, while connecting is given at most 3
     * seconds.
     */
    private suspend fun authorizeViaHttp(
        paymentType: TerminalPaymentType,
        amount: BigDecimal,
        saleId: String,
        terminalIpAddress: String?,
        terminalPort: Int,
        username: String,
        password: String,
        poiId: String?,
    ): TerminalPaymentResult = withContext(Dispatchers.IO) {
        // Built before the try block, so a missing POIID makes require throw
        // IllegalArgumentException out of this method instead of producing a failed result.
        val preparedRequest = prepareRequest(paymentType, amount, saleId, poiId)
        val connection = openConnection(
            host = resolveHost(terminalIpAddress),
            terminalPort = terminalPort,
            username = username,
            password = password,
            connectTimeoutMs = 3_000,
            readTimeoutMs = 60_000,
        )
        try {
            // Writing the body sends the request; readResponse then blocks until the terminal
            // replies or the read timeout expires.
            writeRequest(connection, preparedRequest.requestJson)
            val body = readResponse(connection)
            // Any non-2xx status is a failure whatever the body says; the body, read from the
            // error stream in that case, is kept as rawResponse.
            if (connection.responseCode !in 200..299) {
                TerminalPaymentResult(
                    success = false,
                    message = "Terminal je vrnil HTTP ${connection.responseCode}.",
                    rawResponse = body,
                )
            } else {
                parsePaymentResponse(body, preparedRequest.paymentType)
            }
        } catch (error: Exception) {
            // Covers connection refusals, timeouts and I/O errors from both writing and reading;
            // the exception message is preferred and the fixed text is used only when it is null.
            TerminalPaymentResult(
                success = false,
                message = error.message ?: "Povezava s terminalom ni uspela.",
            )
        } finally {
            // Runs on every path, including after a successful parse, so each authorization uses
            // exactly one connection.
            connection.disconnect()
        }
    }

    /**
     * Builds a payment request without sending it; every call draws fresh UUIDs, so two calls with
     * the same arguments give two distinct transactions.
     */
    fun preparePaymentRequest(
        amount: BigDecimal,
        saleId: String,
        poiId: String?,
    ): TerminalPaymentRequest = prepareRequest(TerminalPaymentType.PAYMENT, amount, saleId, poiId)

    fun prepareRefundRequest(
        amount: BigDecimal,
        saleId: String,
        poiId: String?,
    ): TerminalPaymentRequest = prepareRequest(TerminalPaymentType.REFUND, amount, saleId, poiId)

    /**
     * Trims the POIID, so " 1234 " becomes "1234", and a null or all-space value becomes empty and
     * fails require. The serviceId goes into the message header and the transactionId into
     * SaleTransactionID; both are stored in the result so a later status query can refer to the
     * transaction by either one.
     */
    private fun prepareRequest(
        paymentType: TerminalPaymentType,
        amount: BigDecimal,
        saleId: String,
        poiId: String?,
    ): TerminalPaymentRequest {
        val normalizedPoiId = poiId?.trim().orEmpty()
        require(normalizedPoiId.isNotBlank()) { "POIID oziroma TID terminala ni nastavljen." }
        val serviceId = UUID.randomUUID().toString()
        val transactionId = UUID.randomUUID().toString()
        return TerminalPaymentRequest(
            requestJson = buildPaymentRequestJson(
                paymentType = paymentType,
                amount = amount,
                saleId = saleId,
                poiId = normalizedPoiId,
                serviceId = serviceId,
                transactionId = transactionId,
            ),
            saleId = saleId,
            poiId = normalizedPoiId,
            serviceId = serviceId,
            transactionId = transactionId,
            paymentType = paymentType,
        )
    }

    /**
     * Parses a reply body that arrived by some route other than this class's HTTP call; a null or
     * blank body is a failure before any JSON parsing is attempted. Callers that omit the type get
     * payment wording in the messages.
     */
    fun parseIntentResponse(
        responseBody: String?,
        paymentType: TerminalPaymentType = TerminalPaymentType.PAYMENT,
    ): TerminalPaymentResult {
        return if (responseBody.isNullOrBlank()) {
            TerminalPaymentResult(
                success = false,
                message = "Placilna aplikacija ni vrnila NEXO odgovora.",
            )
        } else {
            parsePaymentResponse(responseBody, paymentType)
        }
    }

    /**
     * Only opens and closes a TCP socket with a 1.5 second connect timeout; no HTTP request or
     * credentials are sent, so success shows just that the port accepts connections. A blank
     * address is tested against the loopback host, as resolveHost decides.
     */
    suspend fun testHttpEndpoint(
        terminalIpAddress: String,
        terminalPort: Int,
    ): TerminalConnectionTestResult = withContext(Dispatchers.IO) {
        val host = resolveHost(terminalIpAddress)
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, terminalPort), 1_500)
            }
            TerminalConnectionTestResult(
                success = true,
                message = "Povezava do terminala $host:$terminalPort je uspela.",
            )
        } catch (error: Exception) {
            TerminalConnectionTestResult(
                success = false,
                message = error.message ?: "Povezava do terminala ni uspela.",
            )
        }
    }

    /**
     * Uses short 1 second and 5 second timeouts, suited to being called repeatedly while a card
     * transaction is still running. The first attempt refers to the transaction by its
     * transactionId.
     */
    suspend fun queryTransactionStatusViaHttp(
        request: TerminalPaymentRequest,
        terminalIpAddress: String?,
        terminalPort: Int,
        username: String,
        password: String,
    ): TerminalPaymentStatusResult = withContext(Dispatchers.IO) {
        val connection = openConnection(
            host = resolveHost(terminalIpAddress),
            terminalPort = terminalPort,
            username = username,
            password = password,
            connectTimeoutMs = 1_000,
            readTimeoutMs = 5_000,
        )
        try {
            var result = executeTransactionStatusRequest(
                connection = connection,
                request = request,
                requestJson = buildTransactionStatusRequestJson(request, useServiceIdReference = false),
            )
            // If the transaction is not found by its transaction reference, retry on a new connection by service ID.
            if (result.state == TerminalPaymentStatusState.NOT_FOUND) {
                // A connection carries a single request, so the first one is closed and a new one
                // opened for the second attempt; the outer finally disconnects the first one again
                // afterwards.
                connection.disconnect()
                val fallbackConnection = openConnection(
                    host = resolveHost(terminalIpAddress),
                    terminalPort = terminalPort,
                    username = username,
                    password = password,
                    connectTimeoutMs = 1_000,
                    readTimeoutMs = 5_000,
                )
                // Whatever the ServiceID attempt returns replaces the first result, including a
                // second NOT_FOUND; exceptions from it fall through to the catch below.
                result = try {
                    executeTransactionStatusRequest(
                        connection = fallbackConnection,
                        request = request,
                        requestJson = buildTransactionStatusRequestJson(request, useServiceIdReference = true),
                    )
                } finally {
                    fallbackConnection.disconnect()
                }
            }
            result
        } catch (error: Exception) {
            // Turns any exception from either attempt, such as a timeout or refused connection,
            // into a FAILURE state.
            TerminalPaymentStatusResult(
                state = TerminalPaymentStatusState.FAILURE,
                message = error.message ?: "Preverjanje statusa transakcije ni uspelo.",
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The amount is rounded half-up to two decimals before being sent as a double, so 12.345
     * becomes 12.35 and 7 becomes 7.0. The currency is always EUR, and the timestamp is taken at
     * build time, not at send time.
     */
    private fun buildPaymentRequestJson(
        paymentType: TerminalPaymentType,
        amount: BigDecimal,
        saleId: String,
        poiId: String,
        serviceId: String,
        transactionId: String,
    ): String {
        val paymentRequest = JSONObject()
            .put(
                "PaymentTransaction",
                JSONObject()
                    .put(
                        "AmountsReq",
                        JSONObject()
                            .put("Currency", "EUR")
                            .put("RequestedAmount", amount.setScale(2, RoundingMode.HALF_UP).toDouble()),
                    ),
            )
            .put(
                "SaleData",
                JSONObject()
                    .put(
                        "SaleTransactionID",
                        JSONObject()
                            .put("TimeStamp", OffsetDateTime.now().format(TIMESTAMP_FORMATTER))
                            .put("TransactionID", transactionId),
                    ),
            )
        // A payment leaves PaymentData out entirely; only a refund adds it with PaymentType
        // "Refund".
        if (paymentType == TerminalPaymentType.REFUND) {
            paymentRequest.put("PaymentData", JSONObject().put("PaymentType", "Refund"))
        }

        // The header repeats the POIID, SaleID and ServiceID passed in, wrapping the payment
        // request in a SaleToPOIRequest envelope under ProtocolVersion 3.1.
        return JSONObject()
            .put(
                "SaleToPOIRequest",
                JSONObject()
                    .put(
                        "MessageHeader",
                        JSONObject()
                            .put("MessageCategory", "Payment")
                            .put("MessageClass", "Service")
                            .put("MessageType", "Request")
                            .put("POIID", poiId)
                            .put("ProtocolVersion", "3.1")
                            .put("SaleID", saleId)
                            .put("ServiceID", serviceId),
                    )
                    .put("PaymentRequest", paymentRequest),
            )
            .toString()
    }

    /**
     * The header always gets a new random ServiceID for the status query itself. The
     * MessageReference points back to the original transaction: its serviceId when
     * useServiceIdReference is true, otherwise its transactionId under the "SaleID" key.
     */
    private fun buildTransactionStatusRequestJson(
        request: TerminalPaymentRequest,
        useServiceIdReference: Boolean,
    ): String {
        val messageReference = JSONObject()
        if (useServiceIdReference) {
            messageReference.put("ServiceID", request.serviceId)
        } else {
            messageReference.put("SaleID", request.transactionId)
        }

        return JSONObject()
            .put(
                "SaleToPOIRequest",
                JSONObject()
                    .put(
                        "MessageHeader",
                        JSONObject()
                            .put("MessageCategory", "TransactionStatus")
                            .put("MessageClass", "Service")
                            .put("MessageType", "Request")
                            .put("POIID", request.poiId)
                            .put("ProtocolVersion", "3.1")
                            .put("SaleID", request.saleId)
                            .put("ServiceID", UUID.randomUUID().toString()),
                    )
                    .put(
                        "TransactionStatusRequest",
                        JSONObject()
                            .put("MessageReference", messageReference),
                    ),
            )
            .toString()
    }

    /**
     * Performs one request on an already opened connection; exceptions are not caught here but by
     * queryTransactionStatusViaHttp.
     */
    private fun executeTransactionStatusRequest(
        connection: HttpURLConnection,
        request: TerminalPaymentRequest,
        requestJson: String,
    ): TerminalPaymentStatusResult {
        writeRequest(connection, requestJson)
        val body = readResponse(connection)
        return if (connection.responseCode !in 200..299) {
            TerminalPaymentStatusResult(
                state = TerminalPaymentStatusState.FAILURE,
                message = "Terminal je vrnil HTTP ${connection.responseCode}.",
                rawResponse = body,
            )
        } else {
            // The stored payment type selects refund or payment wording if the reply embeds the
            // original payment response.
            parseTransactionStatusResponse(body, request.paymentType)
        }
    }

    /**
     * Expects SaleToPOIResponse.PaymentResponse; invalid JSON or a missing object throws a
     * JSONException, which runCatching turns into a failure that still carries the raw body.
     */
    private fun parsePaymentResponse(
        responseBody: String,
        paymentType: TerminalPaymentType,
    ): TerminalPaymentResult {
        return if (responseBody.isBlank()) {
            TerminalPaymentResult(
                success = false,
                message = "Terminal ni vrnil odgovora.",
            )
        } else {
            runCatching {
                val paymentResponse = JSONObject(responseBody)
                    .toPaymentResponseJson()
                paymentResponse.toTerminalPaymentResult(responseBody, paymentType)
            }.getOrElse {
                TerminalPaymentResult(
                    success = false,
                    message = "Odgovora terminala ni bilo mogoce obdelati.",
                    rawResponse = responseBody,
                )
            }
        }
    }

    /**
     * Expects SaleToPOIResponse.TransactionStatusResponse. An embedded original payment response
     * yields SUCCESS or FAILURE, and otherwise ErrorCondition selects IN_PROGRESS, NOT_FOUND or
     * FAILURE.
     */
    private fun parseTransactionStatusResponse(
        responseBody: String,
        paymentType: TerminalPaymentType,
    ): TerminalPaymentStatusResult {
        return if (responseBody.isBlank()) {
            TerminalPaymentStatusResult(
                state = TerminalPaymentStatusState.FAILURE,
                message = "Terminal ni vrnil statusa transakcije.",
            )
        } else {
            runCatching {
                val response = JSONObject(responseBody)
                    .getJSONObject("SaleToPOIResponse")
                    .getJSONObject("TransactionStatusResponse")
                // The Response block is optional; each of the three fields becomes null when the
                // block or the field is missing or blank.
                val responseObject = response.optJSONObject("Response")
                val merchantDisplayOutput = responseObject?.optString("MerchantDisplayOutput")?.takeIf { it.isNotBlank() }
                val errorCondition = responseObject?.optString("ErrorCondition")?.takeIf { it.isNotBlank() }
                val additionalResponse = responseObject?.optString("AdditionalResponse")?.takeIf { it.isNotBlank() }

                // This branch is checked first, so when the repeated payment response is present,
                // the ErrorCondition of the status Response is not consulted and only the inner
                // payment result decides the state.
                if (response.has("RepeatedMessageResponse")) {
                    val paymentResponse = response
                        .getJSONObject("RepeatedMessageResponse")
                        .getJSONObject("RepeatedResponseMessageBody")
                        .getJSONObject("PaymentResponse")
                    val paymentResult = paymentResponse.toTerminalPaymentResult(responseBody, paymentType)
                    TerminalPaymentStatusResult(
                        state = if (paymentResult.success) {
                            TerminalPaymentStatusState.SUCCESS
                        } else {
                            TerminalPaymentStatusState.FAILURE
                        },
                        message = paymentResult.message,
                        merchantDisplayOutput = merchantDisplayOutput,
                        paymentResult = paymentResult,
                        rawResponse = responseBody,
                    )
                } else {
                    // A null errorCondition matches neither comparison, so a reply with no
                    // condition and no repeated message ends up as FAILURE.
                    when {
                        // Message priority is AdditionalResponse, then MerchantDisplayOutput, then
                        // the fixed text.
                        errorCondition.equals("IN_PROGRESS", ignoreCase = true) -> TerminalPaymentStatusResult(
                            state = TerminalPaymentStatusState.IN_PROGRESS,
                            message = additionalResponse ?: merchantDisplayOutput ?: "Karticna transakcija se se izvaja.",
                            merchantDisplayOutput = merchantDisplayOutput,
                            rawResponse = responseBody,
                        )
                        // This is the state that makes queryTransactionStatusViaHttp retry by
                        // ServiceID.
                        errorCondition.equals("INVALID_TRN_REFERENCE", ignoreCase = true) -> TerminalPaymentStatusResult(
                            state = TerminalPaymentStatusState.NOT_FOUND,
                            message = additionalResponse ?: "Transakcija na terminalu se se ni na voljo za preverjanje.",
                            merchantDisplayOutput = merchantDisplayOutput,
                            rawResponse = responseBody,
                        )
                        else -> TerminalPaymentStatusResult(
                            state = TerminalPaymentStatusState.FAILURE,
                            message = listOfNotNull(
                                "Preverjanje statusa transakcije ni uspelo.",
                                errorCondition,
                                additionalResponse,
                            ).joinToString(" "),
                            merchantDisplayOutput = merchantDisplayOutput,
                            rawResponse = responseBody,
                        )
                    }
                }
            }.getOrElse {
                // Reached on malformed JSON or when either required object is missing; the body is
                // kept for diagnosis.
                TerminalPaymentStatusResult(
                    state = TerminalPaymentStatusState.FAILURE,
                    message = "Statusa transakcije ni bilo mogoce obdelati.",
                    rawResponse = responseBody,
                )
            }
        }
    }

    /**
     * Descends to the PaymentResponse object; getJSONObject throws if either level is absent, and
     * callers rely on runCatching for that.
     */
    private fun JSONObject.toPaymentResponseJson(): JSONObject = getJSONObject("SaleToPOIResponse")
        .getJSONObject("PaymentResponse")

    /**
     * The receiver is the PaymentResponse object itself. Response is required, and a missing one
     * throws to the caller's runCatching. Only a Result equal to "Success", ignoring case, counts
     * as success; an empty or absent Result is a failure.
     */
    private fun JSONObject.toTerminalPaymentResult(
        rawResponse: String,
        paymentType: TerminalPaymentType,
    ): TerminalPaymentResult {
        val response = getJSONObject("Response")
        val result = response.optString("Result")
        val errorCondition = response.optString("ErrorCondition").takeIf { it.isNotBlank() }
        val additionalResponse = response.optString("AdditionalResponse").takeIf { it.isNotBlank() }
        // optDouble gives NaN when AuthorizedAmount is missing or not numeric, and NaN is mapped
        // to null so no amount is shown.
        val authorizedAmount = optJSONObject("PaymentResult")
            ?.optJSONObject("AmountsResp")
            ?.optDouble("AuthorizedAmount")
            ?.takeIf { !it.isNaN() }
        val successLabel = if (paymentType == TerminalPaymentType.REFUND) {
            "Vracilo na kartico je uspelo"
        } else {
            "Karticno placilo je uspelo"
        }
        val failureLabel = if (paymentType == TerminalPaymentType.REFUND) {
            "Vracilo na kartico ni uspelo."
        } else {
            "Karticno placilo ni uspelo."
        }

        return if (result.equals("Success", ignoreCase = true)) {
            TerminalPaymentResult(
                success = true,
                message = buildString {
                    append(successLabel)
                    if (authorizedAmount != null) {
                        append(" (")
                        // Locale.US fixes the decimal point, so an authorized 12.5 is shown as
                        // "(12.50 EUR)" on any device locale.
                        append(String.format(Locale.US, "%.2f", authorizedAmount))
                        append(" EUR)")
                    }
                    append('.')
                },
                rawResponse = rawResponse,
            )
        } else {
            // Same joining as in the status parser: the label, then the condition, then the
            // additional response, skipping null ones.
            TerminalPaymentResult(
                success = false,
                message = listOfNotNull(
                    failureLabel,
                    errorCondition,
                    additionalResponse,
                ).joinToString(separator = " "),
                rawResponse = rawResponse,
            )
        }
    }

    private fun resolveHost(terminalIpAddress: String?): String {
        val configuredHost = terminalIpAddress?.trim().orEmpty()
        return if (configuredHost.isBlank()) "127.0.0.1" else configuredHost
    }

    /**
     * Targets the root path over plain HTTP. No network traffic happens here; HttpURLConnection
     * connects when writeRequest first asks for the output stream, so connect errors surface
     * inside the callers' try blocks.
     */
    private fun openConnection(
        host: String,
        terminalPort: Int,
        username: String,
        password: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        // An IPv6 literal host would need brackets in the URL; this string places the host text as
        // given.
        val connection = URL("http://$host:$terminalPort").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", basicAuthHeader(username, password))
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doInput = true
        connection.doOutput = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        return connection
    }

    private fun writeRequest(
        connection: HttpURLConnection,
        requestBody: String,
    ) {
        // Closing the stream with use finishes the request body before the response is read.
        connection.outputStream.use { output ->
            output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
        }
    }

    /**
     * Reading responseCode waits for the status line; the stream is picked so that a non-2xx reply
     * is read from errorStream instead of throwing from inputStream. A null error stream yields an
     * empty string.
     */
    private fun readResponse(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    private fun basicAuthHeader(username: String, password: String): String {
        // Both parts are trimmed before joining with a colon, so surrounding spaces in stored
        // credentials are never sent.
        val raw = "${username.trim()}:${password.trim()}"
        val encoded = Base64.getEncoder().encodeToString(raw.toByteArray(StandardCharsets.UTF_8))
        return "Basic $encoded"
    }

    private companion object {
        /**
         * Produces millisecond precision with a numeric offset without a colon, for example +0100.
         */
        val TIMESTAMP_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    }
}
