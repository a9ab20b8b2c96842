/*
 * Exercises BesteronCardTerminalClient against a terminal object that listens on a local port,
 * checks a username and password, and records each JSON request it receives. The HTTP tests
 * authorize payments and refunds, query a transaction's status and probe the endpoint. The intent
 * tests build the nexo SaleToPOIRequest JSON for a payment app and parse its answer. Each
 * request's MessageHeader carries the terminal's POIID, the sale id and a service id. Every result
 * is a success flag with a Slovenian message that gives the amount to two decimals.
 */
package si.fenrelor.next.payment

import androidx.room.Room
import java.math.BigDecimal
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.stubs.CardTerminalStandIn

@RunWith(RobolectricTestRunner::class)
class BesteronCardTerminalClientTest {
    /**
     * Only these credentials are accepted; a wrong password gets HTTP 401 further down.
     */
    private val terminal = CardTerminalStandIn(username = "user", password = "pass")
    private val client = BesteronCardTerminalClient()

    @After
    fun stop() = terminal.close()

    @Test
    fun paymentAndRefundOverHttpAreApprovedForTheirAmount() = runBlocking {
        // The settings are saved and read back through the repository; the headers later show
        // TID1, so the spaces around " TID1 " are dropped on the way. The database can close first
        // because the client takes only plain values.
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PosDatabase::class.java).build()
        val repository = PosRepository(database)
        repository.saveCardTerminalSettings(true, false, null, "127.0.0.1", terminal.port, "user", "pass", " TID1 ")
        val settings = repository.getBusinessSettings()
        database.close()
        val payment = with(settings) {
            // An amount of 12.5 is reported as 12.50 EUR.
            client.authorizePaymentViaHttp(
                BigDecimal("12.5"), electronicDeviceId, cardTerminalIpAddress, cardTerminalPort,
                cardTerminalUsername, cardTerminalPassword, cardTerminalPoiId,
            )
        }
        assertTrue(payment.success)
        assertEquals("Karticno placilo je uspelo (12.50 EUR).", payment.message)

        // A terminal without an IP address setting is reached on this machine.
        val refund = client.authorizeRefundViaHttp(BigDecimal("3"), "POS1", null, terminal.port, "user", "pass", "TID1")
        assertTrue(refund.success)
        assertEquals("Vracilo na kartico je uspelo (3.00 EUR).", refund.message)

        val headers = terminal.requests.map { it.getJSONObject("MessageHeader") }
        // Both requests carry TID1 and POS1, so the electronicDeviceId of the saved settings is
        // POS1. Only the refund carries PaymentData, with PaymentType Refund.
        assertEquals(listOf("TID1", "TID1"), headers.map { it.getString("POIID") })
        assertEquals(listOf("POS1", "POS1"), headers.map { it.getString("SaleID") })
        assertFalse(terminal.requests[0].getJSONObject("PaymentRequest").has("PaymentData"))
        assertEquals(
            "Refund",
            terminal.requests[1].getJSONObject("PaymentRequest").getJSONObject("PaymentData").getString("PaymentType"),
        )
    }

    @Test
    fun statusQueryFindsThePaymentByServiceIdOnceTheTerminalHasIt() = runBlocking {
        // Builds the request without sending it; the status query looks it up by its transactionId
        // and serviceId.
        val request = client.preparePaymentRequest(BigDecimal("7.20"), "POS1", "TID1")
        val unknown = client.queryTransactionStatusViaHttp(request, "127.0.0.1", terminal.port, "user", "pass")
        // Before the terminal has the payment, both lookups miss and the state is NOT_FOUND.
        assertEquals(TerminalPaymentStatusState.NOT_FOUND, unknown.state)
        // First by the transaction reference, then again by the service id.
        val references = terminal.requests.map {
            it.getJSONObject("TransactionStatusRequest").getJSONObject("MessageReference").toString()
        }
        assertEquals(
            listOf(
                JSONObject().put("SaleID", request.transactionId).toString(),
                JSONObject().put("ServiceID", request.serviceId).toString(),
            ),
            references,
        )

        // Once the terminal has answered this request, the same query finds it as SUCCESS and
        // carries the payment result.
        terminal.answer(request.requestJson)
        val status = client.queryTransactionStatusViaHttp(request, "127.0.0.1", terminal.port, "user", "pass")
        assertEquals(TerminalPaymentStatusState.SUCCESS, status.state)
        assertEquals("Karticno placilo je uspelo (7.20 EUR).", status.paymentResult?.message)
    }

    @Test
    fun connectionTestReachesTheTerminalAndReportsAClosedPort() = runBlocking {
        val reached = client.testHttpEndpoint("127.0.0.1", terminal.port)
        assertTrue(reached.success)
        assertEquals("Povezava do terminala 127.0.0.1:${terminal.port} je uspela.", reached.message)

        // Takes a port from the system and releases it at once; the probe then reports failure
        // there.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertFalse(client.testHttpEndpoint("127.0.0.1", closedPort).success)
    }

    @Test
    fun intentRequestJsonCarriesTheSaleForThePaymentApp() {
        // An amount of 4.005 is requested as 4.01.
        val request = client.prepareRefundRequest(BigDecimal("4.005"), "POS1", "TID1")
        val saleToPoi = JSONObject(request.requestJson).getJSONObject("SaleToPOIRequest")
        val header = saleToPoi.getJSONObject("MessageHeader")
        assertEquals("Payment", header.getString("MessageCategory"))
        assertEquals("3.1", header.getString("ProtocolVersion"))
        // The header's ServiceID is the one exposed by the prepared request, which ties an answer
        // back to it.
        assertEquals(listOf("TID1", "POS1", request.serviceId), listOf("POIID", "SaleID", "ServiceID").map(header::getString))
        val payment = saleToPoi.getJSONObject("PaymentRequest")
        val amounts = payment.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq")
        assertEquals("EUR", amounts.getString("Currency"))
        assertEquals(4.01, amounts.getDouble("RequestedAmount"), 0.0)
        assertEquals(
            request.transactionId,
            payment.getJSONObject("SaleData").getJSONObject("SaleTransactionID").getString("TransactionID"),
        )
        assertEquals("Refund", payment.getJSONObject("PaymentData").getString("PaymentType"))

        // The payment app's answer comes back as the same nexo JSON.
        val answer = client.parseIntentResponse(terminal.answer(request.requestJson), request.paymentType)
        assertTrue(answer.success)
        assertEquals("Vracilo na kartico je uspelo (4.01 EUR).", answer.message)
    }

    @Test
    fun missingTerminalIdAndMissingOrUnreadableAnswersAreRefused() {
        // A blank POIID throws while the request is being built. A null answer and an empty object
        // both give an unsuccessful result; the empty object also gets the unreadable-answer
        // message.
        val noPoiId = runCatching { client.preparePaymentRequest(BigDecimal.ONE, "POS1", "  ") }
        assertEquals("POIID oziroma TID terminala ni nastavljen.", noPoiId.exceptionOrNull()?.message)
        assertFalse(client.parseIntentResponse(null).success)
        assertEquals("Odgovora terminala ni bilo mogoce obdelati.", client.parseIntentResponse("{}").message)
    }

    @Test
    fun declinedPaymentAndWrongTerminalPasswordAreReported() = runBlocking {
        // A Failure result puts ErrorCondition and then AdditionalResponse after the fixed failure
        // text.
        val declined = JSONObject().put(
            "SaleToPOIResponse",
            JSONObject().put(
                "PaymentResponse",
                JSONObject().put(
                    "Response",
                    JSONObject().put("Result", "Failure").put("ErrorCondition", "Refusal").put("AdditionalResponse", "Declined"),
                ),
            ),
        )
        val result = client.parseIntentResponse(declined.toString())
        assertFalse(result.success)
        assertEquals("Karticno placilo ni uspelo. Refusal Declined", result.message)

        // A rejected login becomes an unsuccessful result that names the HTTP status, not an
        // exception.
        val wrongPassword = client.authorizePaymentViaHttp(BigDecimal.TEN, "POS1", "127.0.0.1", terminal.port, "user", "wrong", "TID1")
        assertFalse(wrongPassword.success)
        assertEquals("Terminal je vrnil HTTP 401.", wrongPassword.message)
    }
}
