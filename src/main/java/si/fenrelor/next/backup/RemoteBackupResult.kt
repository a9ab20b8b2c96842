/*
 * Outcome of an FTP backup or connection test, with a user-facing message.
 */
package si.fenrelor.next.backup

data class RemoteBackupResult(
    val success: Boolean,
    val message: String,
)
