/*
 * Reports a payment's status state and message; merchant display output, final payment result and
 * raw response are optional and default to null.
 */
package si.fenrelor.next.payment

data class TerminalPaymentStatusResult(
    val state: TerminalPaymentStatusState,
    val message: String,
    val merchantDisplayOutput: String? = null,
    val paymentResult: TerminalPaymentResult? = null,
    val rawResponse: String? = null,
)
