/*
 * Lists the four states a terminal payment status result can carry.
 */
package si.fenrelor.next.payment

enum class TerminalPaymentStatusState {
    IN_PROGRESS,
    SUCCESS,
    FAILURE,
    NOT_FOUND,
}
