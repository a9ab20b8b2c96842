package si.fenrelor.next.ui.admin

import si.fenrelor.next.backup.RemoteBackupResult
import si.fenrelor.next.core.model.BusinessSettings

/**
 * Sends the string payload under the given file name, with no dispatcher switch.
 */
internal suspend fun AdminFragment.uploadFtpBackupFile(
    settings: BusinessSettings,
    fileName: String,
    payload: String,
): RemoteBackupResult = appContainer.remoteBackupClient.uploadBackup(
    settings = settings,
    fileName = fileName,
    payload = payload,
)
