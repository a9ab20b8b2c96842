/*
 * Outcome of a print call: status, user message and preview text.
 */
package si.fenrelor.next.core.printer

data class ReceiptPrintResult(
    val status: ReceiptPrintStatus,
    val message: String,
    val preview: String
)
