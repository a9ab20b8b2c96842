/*
 * Defines the string constants used as fiscal submission states.
 */
package si.fenrelor.next.core.model

object FiscalStates {
    const val DRAFT = "DRAFT"
    const val PENDING = "PENDING"
    const val SUBMITTED = "SUBMITTED"
    const val RETRY = "RETRY"
    const val FAILED = "FAILED"
}
