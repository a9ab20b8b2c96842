/*
 * Outcome of a terminal payment as a success flag and a message, with a raw response that defaults
 * to null.
 */
package si.fenrelor.next.payment

data class TerminalPaymentResult(
    val success: Boolean,
    val message: String,
    val rawResponse: String? = null,
)
