/*
 * Robolectric tests that round-trip the catalogue through CatalogBackupManager, using an in-memory
 * Room database and a content URI whose streams read and write one local file. Each test seeds
 * data and takes a snapshot with catalogue(). It then exports, changes or rewrites the data or the
 * file, imports, and compares the result with the snapshot. The tests cover a plain round trip,
 * refusal once orders exist, keeping the device account out of the file, and old versus unknown
 * schema versions.
 */
package si.fenrelor.next.backup

import android.net.Uri
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.PosCustomer

@RunWith(RobolectricTestRunner::class)
class CatalogBackupManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for every test method, so each test gets an empty database and
     * its own manager.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).build()
    private val dao = database.posDao()
    private val repository = PosRepository(database)
    private val manager = CatalogBackupManager(context, database)
    private val file = File(context.filesDir, "backup.json")
    /**
     * Both suppliers are registered on one URI, so the export writes the file and the import reads
     * that same file back. The test can also read or overwrite the file directly between the two
     * steps.
     */
    private val uri = Uri.parse("content://downloads/backup.json").also { uri ->
        // The document picker's content URI, backed by a file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    @After
    fun close() = database.close()

    /**
     * The extra customer gives the customer list a row that an import has to restore or drop.
     */
    private suspend fun seed() {
        repository.seedIfEmpty()
        repository.ensureBusinessSettingsDefaults()
        repository.saveCustomer(PosCustomer(0, "Kupec d.o.o.", "Cesta 1", "1000", "Ljubljana", "12345678", null, null, null))
    }

    /**
     * A snapshot in a fixed order; index 3 is the customer list, which the legacy test compares
     * separately.
     */
    private suspend fun catalogue() = listOf(
        dao.getBusinessSettings(), dao.getPrinterSettings(), dao.getAllUsersForBackup(), dao.getAllCustomersForBackup(),
        dao.getAllCategoriesForBackup(), dao.getAllTaxRatesForBackup(), dao.getAllPaymentMethodsForBackup(),
        dao.getAllItemsForBackup(),
    )

    @Test
    fun exportsTheCatalogueToJsonAndImportsItBack() = runBlocking {
        seed()
        val before = catalogue()
        manager.exportToUri(uri)
        val json = JSONObject(file.readText())
        // The file must carry the current schema version 9, and its items must match
        // exportPayload.
        assertEquals(9, json.getInt("schemaVersion"))
        assertEquals(JSONObject(manager.exportPayload()).getJSONArray("items").toString(), json.getJSONArray("items").toString())

        // After the export a category is added and the customers are removed, so getting the
        // snapshot back shows that import replaces the tables rather than merging into them.
        repository.saveCategory(null, "Sladice", 9, null, null)
        dao.deleteAllCustomers()
        manager.importFromUri(uri)
        assertEquals(before, catalogue())
    }

    @Test
    fun importIsRefusedOnceReceiptsExist() = runBlocking {
        seed()
        manager.exportToUri(uri)
        repository.saveCategory(null, "Sladice", 9, null, null)
        val before = catalogue()
        val user = repository.observeAllUsers().first().first()
        // replaceDraft stores an order row for the cashier, and that alone makes the import
        // refuse. The category added after the export must still be there afterwards.
        repository.replaceDraft(user, listOf(OrderLineDraft(0, repository.observeAllItems().first().first(), 1)))

        val refused = runCatching { manager.importFromUri(uri) }.exceptionOrNull()
        assertEquals("Uvoz sifrantov je dovoljen samo na prazni bazi brez racunov.", refused?.message)
        assertEquals(before, catalogue())
    }

    @Test
    fun deviceAccountTokenStaysOutOfTheFileAndOnTheDevice() = runBlocking {
        seed()
        // A device account: production environment, sync switched on, the device URL, email and
        // token. The export must drop the sync flag and the token, and importing that file must
        // leave these stored settings exactly as they were.
        val device = dao.getBusinessSettings()!!.copy(
            fursEnvironment = "PRODUCTION",
            backofficeSyncEnabled = true,
            backofficeBaseUrl = BackofficeDefaults.DEVICE_BASE_URL,
            backofficeEmail = BackofficeDefaults.DEVICE_EMAIL,
            backofficePassword = "device-token",
        )
        dao.deleteBusinessSettings()
        dao.insertBusinessSettings(device)
        manager.exportToUri(uri)
        val exported = JSONObject(file.readText()).getJSONObject("settings")
        assertFalse(exported.getBoolean("backofficeSyncEnabled"))
        assertTrue(exported.isNull("backofficePassword"))

        manager.importFromUri(uri)
        assertEquals(device, dao.getBusinessSettings())
    }

    @Test
    fun olderBackupsGetDefaultsAndInferredTaxTreatmentsAndUnknownVersionsAreRefused() = runBlocking {
        seed()
        val before = catalogue()
        // Imitates a version 1 file that has no printer settings, no customers, no app PIN hash
        // and no tax treatment on any tax rate.
        val legacy = JSONObject(manager.exportPayload()).put("schemaVersion", 1)
        legacy.remove("printerSettings")
        legacy.remove("customers")
        legacy.getJSONObject("settings").remove("appAccessPinHash")
        val taxRates = legacy.getJSONArray("taxRates")
        for (index in 0 until taxRates.length()) taxRates.getJSONObject(index).remove("taxTreatmentType")

        // Version 10 is above the current 9, so the import must be refused and leave the snapshot
        // untouched.
        file.writeText(legacy.put("schemaVersion", 10).toString())
        val refused = runCatching { manager.importFromUri(uri) }.exceptionOrNull()
        assertEquals("Nepodprta verzija backup datoteke.", refused?.message)
        assertEquals(before, catalogue())

        // The printer settings are removed first, so the import itself has to supply them.
        dao.deletePrinterSettings()
        file.writeText(legacy.put("schemaVersion", 1).toString())
        manager.importFromUri(uri)
        // Seeded printer settings and PIN are the defaults; the customers are not in the file.
        val after = catalogue()
        assertEquals(emptyList<Any>(), after[3])
        // Apart from the customers, everything matches the snapshot, including tax treatments that
        // the file left out.
        assertEquals(before.filterIndexed { i, _ -> i != 3 }, after.filterIndexed { i, _ -> i != 3 })
    }
}
