// Stand-in for the card terminal (a device): answers the nexo JSON requests (Payment, TransactionStatus)
// that the app POSTs over plain HTTP with Basic auth on 127.0.0.1. Every payment or refund is approved for
// the requested amount with the request's ids; a status query answers from the payments it has taken.
// answer() is also what the card-payment app returns for a request it got through an intent.
package si.fenrelor.next.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject

class CardTerminalStandIn(
    private val username: String = "user",
    private val password: String = "pass",
    port: Int = 0,
) : AutoCloseable {
    /** Requests received, in order (SaleToPOIRequest objects). */
    val requests = mutableListOf<JSONObject>()
    private val payments = mutableListOf<Pair<JSONObject, JSONObject>>() // request header to PaymentResponse
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, answer) = if (exchange.requestHeaders.getFirst("Authorization") != expected) {
                401 to ""
            } else {
                runCatching { 200 to answer(body) }.getOrElse { 400 to "" }
            }
            val bytes = answer.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    @Synchronized
    fun answer(requestJson: String): String {
        val request = JSONObject(requestJson).getJSONObject("SaleToPOIRequest")
        requests += request
        val header = request.getJSONObject("MessageHeader")
        val responseHeader = JSONObject(header.toString()).put("MessageType", "Response")
        val response = JSONObject().put("MessageHeader", responseHeader)
        when (header.getString("MessageCategory")) {
            "Payment" -> {
                val paymentRequest = request.getJSONObject("PaymentRequest")
                val amounts = paymentRequest.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq")
                val paymentType = paymentRequest.optJSONObject("PaymentData")?.optString("PaymentType") ?: "Normal"
                val paymentResponse = JSONObject()
                    .put("Response", JSONObject().put("Result", "Success"))
                    .put("SaleData", paymentRequest.getJSONObject("SaleData"))
                    .put("POIData", JSONObject().put("POITransactionID", JSONObject().put("TransactionID", "${payments.size + 1}")))
                    .put(
                        "PaymentResult",
                        JSONObject()
                            .put("PaymentType", paymentType)
                            .put(
                                "AmountsResp",
                                JSONObject()
                                    .put("Currency", amounts.getString("Currency"))
                                    .put("AuthorizedAmount", amounts.getDouble("RequestedAmount")),
                            ),
                    )
                payments += header to paymentResponse
                response.put("PaymentResponse", paymentResponse)
            }
            "TransactionStatus" -> {
                val reference = request.getJSONObject("TransactionStatusRequest").getJSONObject("MessageReference")
                // A status query compares only ServiceID and SaleID with the stored headers, a key
                // missing from the reference matches any payment, and the newest match wins;
                // without a match the answer is Failure with INVALID_TRN_REFERENCE.
                val found = payments.lastOrNull { (paymentHeader, _) ->
                    listOf("ServiceID", "SaleID").all { key ->
                        !reference.has(key) || reference.getString(key) == paymentHeader.getString(key)
                    }
                }
                val statusResponse = if (found == null) {
                    JSONObject().put(
                        "Response",
                        JSONObject()
                            .put("Result", "Failure")
                            .put("ErrorCondition", "INVALID_TRN_REFERENCE")
                            .put("AdditionalResponse", "Transaction not found."),
                    )
                } else {
                    JSONObject()
                        .put("Response", JSONObject().put("Result", "Success"))
                        .put(
                            "RepeatedMessageResponse",
                            JSONObject()
                                .put("MessageHeader", JSONObject(found.first.toString()).put("MessageType", "Response"))
                                .put("RepeatedResponseMessageBody", JSONObject().put("PaymentResponse", found.second)),
                        )
                }
                response.put("TransactionStatusResponse", statusResponse)
            }
            else -> error("Unsupported MessageCategory")
        }
        return JSONObject().put("SaleToPOIResponse", response).toString()
    }

    override fun close() = server.stop(0)
}

/** Serves the terminal on 127.0.0.1 at the given port (7500, the settings' default, when none is given). */
fun main(args: Array<String>) {
    val terminal = CardTerminalStandIn(port = args.firstOrNull()?.toInt() ?: 7500)
    println("Card terminal stand-in on 127.0.0.1:${terminal.port} (user/pass)")
}
