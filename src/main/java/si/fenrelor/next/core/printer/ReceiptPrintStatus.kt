/*
 * Print outcomes; the preview printer here always reports SKIPPED.
 */
package si.fenrelor.next.core.printer

enum class ReceiptPrintStatus {
    PRINTED,
    SKIPPED,
    FAILED
}
