package si.fenrelor.next.ui.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import si.fenrelor.next.R

class AdminFragment : Fragment(R.layout.fragment_admin) {
    private var lastBackupStatus: String? = null
    private var currentState = AdminUiState()

    private fun downloadLatestApk(context: Context): File? {
        val connection = (URL(LATEST_APK_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            val responseCode = connection.responseCode
            check(responseCode == HttpURLConnection.HTTP_OK) {
                "Strežnik je vrnil HTTP $responseCode."
            }
            // Redirects are followed, so the final address must still be the allowed host over HTTPS.
            check(
                connection.url.protocol == "https" &&
                    connection.url.host.equals(ALLOWED_APK_HOST, ignoreCase = true)
            ) { "Prenos je bil preusmerjen na nepreverjen naslov." }
            // Parameters such as "; charset=..." are dropped before the comparison. A missing
            // header becomes empty and fails the check.
            val contentType = connection.contentType.orEmpty()
                .substringBefore(';')
                .trim()
            check(contentType == APK_MEDIA_TYPE) { "Strežnik ni vrnil APK paketa." }

            val remoteVersionCode = connection
                .getHeaderField("X-APK-Version-Code")
                ?.toLongOrNull()
                ?: error("Strežnik ni posredoval številke različice APK-ja.")
            val installedVersionCode = installedVersionCode(context)
            // A null result means no newer build exists, and nothing is downloaded. An equal
            // version code counts as not newer.
            if (remoteVersionCode <= installedVersionCode) {
                return null
            }

            val contentLength = connection.contentLengthLong
            // An unknown length comes back as -1, so only a declared length is checked here; the
            // byte count in the copy loop enforces the cap either way.
            check(contentLength <= 0 || contentLength <= MAX_APK_BYTES) {
                "APK je večji od dovoljene velikosti."
            }

            val updateDirectory = File(context.cacheDir, "updates")
            if (!updateDirectory.isDirectory && !updateDirectory.mkdirs()) {
                throw IllegalStateException("Mape za prenos ni mogoče ustvariti.")
            }
            // The name depends on the version, and the stream is opened without append, so a
            // repeated download of the same version replaces the earlier file.
            val apkFile = File(updateDirectory, "mpos-$remoteVersionCode.apk")
            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                FileOutputStream(apkFile, false).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        // The running total is checked before the chunk is written, so a chunk
                        // that would pass the cap never reaches the file.
                        check(downloadedBytes <= MAX_APK_BYTES) {
                            "APK je večji od dovoljene velikosti."
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            check(downloadedBytes > 0) { "Preneseni APK je prazen." }

            val archiveInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
                ?: error("Prenesena datoteka ni veljaven APK.")
            check(archiveInfo.packageName == context.packageName) {
                "APK pripada drugemu paketu (${archiveInfo.packageName})."
            }
            // longVersionCode exists only from API 28. Older releases expose only the int
            // versionCode.
            val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archiveInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archiveInfo.versionCode.toLong()
            }
            // The version read from the downloaded file must equal the header value and still be
            // newer than the installed build, so the file is rejected if its contents disagree
            // with the header.
            check(archiveVersionCode == remoteVersionCode && archiveVersionCode > installedVersionCode) {
                "Različica prenesenega APK-ja se ne ujema s podatki strežnika."
            }
            return apkFile
        } finally {
            // This runs on every exit path, including the early null return and every failed
            // check.
            connection.disconnect()
        }
    }

    private fun installedVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun launchApkInstaller(apkFile: File) {
        // The file lives in the cache directory, so it can be gone between download and install.
        if (!apkFile.isFile) {
            Toast.makeText(
                requireContext(),
                "Preneseni APK ni več na voljo. Ponovno preveri posodobitev.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val apkUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MEDIA_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without this grant the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no activity can handle the intent, a toast is shown instead of letting the exception
        // escape.
        runCatching { startActivity(intent) }
            .onFailure { error ->
                Toast.makeText(
                    requireContext(),
                    error.message ?: "Namestitve ni mogoče zagnati.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun confirmImportBackup(uri: Uri) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Uvozi backup")
            .setMessage("Uvoz bo prepisal trenutne sifrante in nastavitve. Racuni morajo biti prazni. Nadaljujem?")
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Uvozi") { _, _ ->
                importBackup(uri)
            }
            .show()
    }

    private fun exportBackup(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                    // File work runs on the IO dispatcher. The success and failure handlers run
                    // back in the view's lifecycle scope, where touching the UI is allowed.
                    withContext(Dispatchers.IO) {
                        writeBackup(uri)
                    }
                }
                .onSuccess {
                    lastBackupStatus = "Zadnji izvoz: USPESNO"
                    // The summary is rebuilt from the current settings together with the latest
                    // status, whether the operation succeeded or failed.
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    Toast.makeText(requireContext(), "Backup je shranjen.", Toast.LENGTH_LONG).show()
                }
                .onFailure { error ->
                    lastBackupStatus = "Zadnji izvoz: NEUSPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("NEUSPESNO")
                        .setMessage(error.message ?: "Backupa ni bilo mogoce izvoziti.")
                        .setPositiveButton("V redu", null)
                        .show()
                }
        }
    }

    private fun importBackup(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                    withContext(Dispatchers.IO) {
                        readBackup(uri)
                    }
                }
                .onSuccess {
                    lastBackupStatus = "Zadnji uvoz: USPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    Toast.makeText(requireContext(), "Backup je uspesno uvozen.", Toast.LENGTH_LONG).show()
                }
                .onFailure { error ->
                    lastBackupStatus = "Zadnji uvoz: NEUSPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("NEUSPESNO")
                        .setMessage(error.message ?: "Backupa ni bilo mogoce uvoziti.")
                        .setPositiveButton("V redu", null)
                        .show()
                }
        }
    }

    private companion object {
        const val LATEST_APK_URL = "https://apk-updates.example/install/apk"
        const val APK_MEDIA_TYPE = "application/vnd.android.package-archive"
        const val ALLOWED_APK_HOST = "apk-updates.example"
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L
    }
}
