package si.fenrelor.next.ui.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the newest APK, then installs it or first asks for install permission.
 */
internal suspend fun AdminFragment.checkForAppUpdate(
    progress: AlertDialog,
    appContext: Context,
) {
    try {
        // The download runs on the IO dispatcher so it does not block the main thread.
        val apk = withContext(Dispatchers.IO) {
            downloadLatestApk(appContext)
        }

        // Dismissed before the isAdded check so the dialog never outlives a detached fragment.
        progress.dismiss()
        // requireContext below would throw once the fragment is detached.
        if (!isAdded) {
            return
        }

        // A null result means no newer APK was found.
        if (apk == null) {
            Toast.makeText(appContext, "Aplikacija je že posodobljena.", Toast.LENGTH_LONG).show()
        } else {
            // Kept on the fragment so the APK is still available after the permissions screen
            // returns.
            pendingUpdateApk = apk
            if (appContext.packageManager.canRequestPackageInstalls()) {
                launchApkInstaller(apk)
            } else {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Dovoli namestitev")
                    .setMessage("Za nadgradnjo dovoli tej aplikaciji nameščanje APK-jev. Po vklopu se bo namestitev samodejno odprla.")
                    .setNegativeButton("Pozneje", null)
                    .setPositiveButton("Odpri dovoljenje") { _, _ ->
                        val settingsIntent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${appContext.packageName}"),
                        )
                        installPermissionLauncher.launch(settingsIntent)
                    }
                    .show()
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing a failure dialog.
        throw error
    } catch (error: Exception) {
        progress.dismiss()
        if (isAdded) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Posodobitev ni uspela")
                .setMessage(error.message ?: "APK-ja ni bilo mogoče prenesti.")
                .setPositiveButton("V redu", null)
                .show()
        }
    }
}
