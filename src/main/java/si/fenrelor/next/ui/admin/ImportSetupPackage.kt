package si.fenrelor.next.ui.admin

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal suspend fun AdminFragment.importSetupPackage(
    progress: AlertDialog,
    code: String,
) {
    // Wrapping the import in a Result lets both outcomes reach the dismiss call below.
    val result = runCatching {
        // The block lets the importer seed the repository when it is empty.
        appContainer.deviceSetupPackageImporter.importPackage(code) {
            appContainer.repository.seedIfEmpty()
        }
    }
    progress.dismiss()
    if (result.isFailure) {
        val error = result.exceptionOrNull()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Prevzem ni uspel")
            .setMessage(error?.message ?: "Podatkov iz pisarne ni bilo mogoče prevzeti.")
            .setPositiveButton("V redu", null)
            .show()
        // On failure nothing is synced and no summary is shown.
        return
    }

    val summary = result.getOrThrow()
    val businessSettings = appContainer.repository.getBusinessSettings()
    // Push to the back office right away only in the production environment
    if (businessSettings.fursEnvironment == "PRODUCTION") {
        appContainer.backofficeSyncProcessor.enqueueImmediate()
    }
    // The import still succeeds when the back office has not confirmed deleting the package.
    val acknowledgement = if (summary.packageDeleted) {
        "Paket je porabljen in izbrisan iz pisarne."
    } else {
        "Podatki so uvoženi; pisarna še ni potrdila izbrisa paketa."
    }

    MaterialAlertDialogBuilder(requireContext())
        .setTitle("Podatki so prevzeti")
        .setMessage(
            "Blagovne skupine: ${summary.categoryCount}\n" +
                "Artikli: ${summary.itemCount}\n$acknowledgement",
        )
        .setPositiveButton("V redu", null)
        .show()
}
