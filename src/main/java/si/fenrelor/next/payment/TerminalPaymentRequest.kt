/*
 * Holds the request JSON text with its saleId, poiId, serviceId and transactionId, and whether it
 * is a payment or a refund.
 */
package si.fenrelor.next.payment

data class TerminalPaymentRequest(
    val requestJson: String,
    val saleId: String,
    val poiId: String,
    val serviceId: String,
    val transactionId: String,
    val paymentType: TerminalPaymentType,
)
