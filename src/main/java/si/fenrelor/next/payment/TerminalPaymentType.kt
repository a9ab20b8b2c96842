/*
 * Marks whether a terminal payment request is a payment or a refund.
 */
package si.fenrelor.next.payment

enum class TerminalPaymentType {
    PAYMENT,
    REFUND,
}
