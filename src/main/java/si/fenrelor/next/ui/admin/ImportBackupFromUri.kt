package si.fenrelor.next.ui.admin

import android.net.Uri

/**
 * Delegates to the backup manager, and any error propagates to the caller.
 */
internal suspend fun AdminFragment.importBackupFromUri(uri: Uri) {
    appContainer.catalogBackupManager.importFromUri(uri)
}
