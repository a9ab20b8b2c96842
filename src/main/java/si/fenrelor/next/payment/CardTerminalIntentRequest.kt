/*
 * Pairs a terminal payment request with a package name that may be null.
 */
package si.fenrelor.next.payment

data class CardTerminalIntentRequest(
    val packageName: String?,
    val request: TerminalPaymentRequest,
)
