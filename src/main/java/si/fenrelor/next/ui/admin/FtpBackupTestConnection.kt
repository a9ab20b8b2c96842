package si.fenrelor.next.ui.admin

import si.fenrelor.next.backup.RemoteBackupResult
import si.fenrelor.next.core.model.BusinessSettings

/**
 * No dispatcher switch happens here; the caller picks the thread.
 */
internal suspend fun AdminFragment.testFtpBackupConnection(settings: BusinessSettings): RemoteBackupResult =
    appContainer.remoteBackupClient.testConnection(settings)
