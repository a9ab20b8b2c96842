package si.fenrelor.next.ui.admin

/**
 * Runs on the caller's dispatcher; this wrapper adds no context switch.
 */
internal suspend fun AdminFragment.exportCatalogPayload(): String =
    appContainer.catalogBackupManager.exportPayload()
