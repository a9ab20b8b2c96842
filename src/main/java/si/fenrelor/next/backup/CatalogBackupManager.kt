package si.fenrelor.next.backup

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.model.BackofficeDefaults

class CatalogBackupManager(
    private val context: Context,
    private val database: PosDatabase,
) {
    private val dao = database.posDao()

    suspend fun exportToUri(uri: Uri) {
        val json = exportPayload()
        context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use { writer ->
            writer.write(json)
        } ?: error("Datoteke ni bilo mogoce zapisati.")
    }

    suspend fun exportPayload(): String {
        return encode(buildSnapshot())
    }

    fun buildFileName(createdAtEpochMillis: Long = System.currentTimeMillis()): String {
        // Locale.US keeps the digits ASCII. The time uses the device's default time zone.
        val stamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(createdAtEpochMillis))
        return "modern-pos-backup-$stamp.json"
    }

    suspend fun importFromUri(uri: Uri) {
        val payload = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            reader.readText()
        } ?: error("Datoteke ni bilo mogoce prebrati.")
        val snapshot = decode(payload)

        // Imports are refused once any order exists. The file is already read and decoded above,
        // so a bad file fails before anything is deleted.
        check(dao.countOrdersTotal() <= 0) { "Uvoz sifrantov je dovoljen samo na prazni bazi brez racunov." }
        // Existing backoffice credentials on this device win over the ones in the backup.
        val currentSettings = dao.getBusinessSettings()
        // Local credentials are kept only when both email and password are non-blank. Otherwise
        // the backup's settings are used unchanged.
        val preservedSettings = currentSettings?.takeIf {
            !it.backofficeEmail.isNullOrBlank() && !it.backofficePassword.isNullOrBlank()
        }

        // One transaction covers every delete and insert, so a failed insert rolls back to the
        // previous catalog instead of leaving it half replaced.
        database.withTransaction {
            // Items are deleted first and inserted last below. Keep this mirrored order if tables
            // are added.
            dao.deleteAllItems()
            dao.deleteAllPaymentMethods()
            dao.deleteAllTaxRates()
            dao.deleteAllCategories()
            dao.deleteAllUsers()
            dao.deleteAllCustomers()
            dao.deleteBusinessSettings()
            dao.deletePrinterSettings()

            dao.insertUsers(snapshot.users)
            dao.insertCustomers(snapshot.customers)
            dao.insertCategories(snapshot.categories)
            dao.insertTaxRates(snapshot.taxRates)
            dao.insertPaymentMethods(snapshot.paymentMethods)
            dao.insertItems(snapshot.items)
            dao.insertBusinessSettings(
                if (preservedSettings == null) {
                    snapshot.settings
                } else {
                    // A production backup restored onto a device account always re-enables sync,
                    // whatever the local flag was.
                    val preserveProductionDeviceToken =
                        snapshot.settings.fursEnvironment == "PRODUCTION" &&
                            BackofficeDefaults.isDeviceAccount(preservedSettings.backofficeEmail)
                    snapshot.settings.copy(
                        backofficeSyncEnabled = if (preserveProductionDeviceToken) true else preservedSettings.backofficeSyncEnabled,
                        backofficeBaseUrl = preservedSettings.backofficeBaseUrl,
                        backofficeEmail = preservedSettings.backofficeEmail,
                        backofficePassword = preservedSettings.backofficePassword,
                    )
                },
            )
            dao.insertPrinterSettings(snapshot.printerSettings)
        }
    }

    private fun encode(snapshot: BackupSnapshot): String {
        // The version written here must stay in the set accepted by decode.
        return JSONObject()
            .put("schemaVersion", 9)
            .put("createdAtEpochMillis", snapshot.createdAtEpochMillis)
            .put("settings", snapshot.settings.toJson())
            .put("printerSettings", snapshot.printerSettings.toJson())
            .put("users", JSONArray(snapshot.users.map { it.toJson() }))
            .put("customers", JSONArray(snapshot.customers.map { it.toJson() }))
            .put("categories", JSONArray(snapshot.categories.map { it.toJson() }))
            .put("taxRates", JSONArray(snapshot.taxRates.map { it.toJson() }))
            .put("paymentMethods", JSONArray(snapshot.paymentMethods.map { it.toJson() }))
            .put("items", JSONArray(snapshot.items.map { it.toJson() }))
            .toString(2)
    }

    private fun decode(payload: String): BackupSnapshot {
        val json = JSONObject(payload)
        val schemaVersion = json.optInt("schemaVersion", 0)
        // A file without schemaVersion reads as 0 and is rejected. Keep this set in step with the
        // version written by encode.
        if (schemaVersion !in setOf(1, 2, 3, 4, 5, 6, 7, 8, 9)) {
            error("Nepodprta verzija backup datoteke.")
        }
        // A missing timestamp decodes as 0.
        val createdAtEpochMillis = json.optLong("createdAtEpochMillis", 0L)
        val settings = json.getJSONObject("settings").toBusinessSettingsEntity()
        // Sections read with opt* may be absent in a file: printer settings fall back to defaults
        // and customers to an empty list. Sections read with get* throw if missing.
        val printerSettings = json.optJSONObject("printerSettings")?.toPrinterSettingsEntity()
            ?: defaultPrinterSettingsEntity()
        val users = json.getJSONArray("users").mapObjects { it.toUserEntity() }
        val customers = json.optJSONArray("customers")?.mapObjects { it.toCustomerEntity() } ?: emptyList()
        val categories = json.getJSONArray("categories").mapObjects { it.toCategoryEntity() }
        val taxRates = json.getJSONArray("taxRates").mapObjects { it.toTaxRateEntity() }
        val paymentMethods = json.getJSONArray("paymentMethods").mapObjects { it.toPaymentMethodEntity() }
        val items = json.getJSONArray("items").mapObjects { it.toItemEntity() }
        return BackupSnapshot(
            createdAtEpochMillis,
            settings,
            printerSettings,
            users,
            customers,
            categories,
            taxRates,
            paymentMethods,
            items,
        )
    }

    private suspend fun buildSnapshot(): BackupSnapshot {
        val createdAtEpochMillis = System.currentTimeMillis()
        // Export fails without business settings, but missing printer settings fall back to
        // defaults.
        val settings = dao.getBusinessSettings() ?: error("Nastavitve se niso pripravljene za izvoz.")
        return BackupSnapshot(
            createdAtEpochMillis = createdAtEpochMillis,
            settings = settings,
            printerSettings = dao.getPrinterSettings() ?: defaultPrinterSettingsEntity(),
            users = dao.getAllUsersForBackup(),
            customers = dao.getAllCustomersForBackup(),
            categories = dao.getAllCategoriesForBackup(),
            taxRates = dao.getAllTaxRatesForBackup(),
            paymentMethods = dao.getAllPaymentMethodsForBackup(),
            items = dao.getAllItemsForBackup(),
        )
    }
}
