/*
 * Carries synced, failed and queued counts plus an optional first error message.
 */
package si.fenrelor.next.sync

data class BackofficeSyncResult(
    val syncedCount: Int,
    val failedCount: Int,
    val queuedCount: Int,
    val firstError: String?
)
