/*
 * Carries the outcome of a terminal connection test as a success flag and a message.
 */
package si.fenrelor.next.payment

data class TerminalConnectionTestResult(
    val success: Boolean,
    val message: String,
)
