/*
 * Defines the string constants used as backoffice sync states.
 */
package si.fenrelor.next.core.model

object BackofficeSyncStates {
    const val DRAFT = "DRAFT"
    const val PENDING = "PENDING"
    const val SYNCED = "SYNCED"
    const val FAILED = "FAILED"
}
