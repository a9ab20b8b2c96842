package si.fenrelor.next.ui.admin

import android.net.Uri

/**
 * Delegates to the backup manager, and any error propagates to the caller.
 */
internal suspend fun AdminFragment.exportBackupToUri(uri: Uri) {
    appContainer.catalogBackupManager.exportToUri(uri)
}
