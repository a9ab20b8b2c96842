package si.fenrelor.next.sync

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.stubs.BackofficeStandIn
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class SetupPackageImportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backoffice = BackofficeStandIn()
    private lateinit var database: PosDatabase
    private lateinit var repository: PosRepository
    private lateinit var importer: DeviceSetupPackageImporter

    @Before
    fun start() {
        backoffice.start()
        database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).build()
        repository = PosRepository(database)
        importer = DeviceSetupPackageImporter(database)
        // As at the app's start (AppContainer).
        runBlocking { repository.ensureBusinessSettingsDefaults() }
    }

    @After
    fun stop() {
        backoffice.close()
        database.close()
    }

    private suspend fun activate() {
        val activation = DeviceActivationClient(context).activate("12345679", "K7MPQ2XR")
        repository.saveActivatedCompany(activation.company, activation.token)
    }

    /**
     * Every import here passes repository.seedIfEmpty as the importer's callback.
     */
    private suspend fun import(code: String) = importer.importPackage(code) { repository.seedIfEmpty() }

    @Test
    fun `a setup package replaces catalogue and settings and is used up`() = runBlocking {
        activate()
        // Spaces around the code are trimmed before lookup.
        val result = import(" 482913 ")

        // Two categories and three items are imported and the package is deleted, which
        // hasSetupPackage confirms next, so a code works only once.
        assertEquals(DeviceSetupPackageImporter.Result(categoryCount = 2, itemCount = 3, packageDeleted = true), result)
        assertFalse(backoffice.hasSetupPackage("482913"))
        val categories = repository.observeCategories().first()
        assertEquals(listOf("Pekovski izdelki", "Pijace"), categories.map { it.name })
        val items = repository.observeAllItems().first().associateBy { it.name }
        assertEquals(setOf("Kruh polnozrnati", "Rogljic", "Mineralna voda 0,5 l"), items.keys)
        val bread = items.getValue("Kruh polnozrnati")
        assertEquals(BigDecimal("2.40"), bread.price)
        // The bread lands in the first category listed, and its 9.50 rate carries REDUCED
        // treatment.
        assertEquals(categories.first().id, bread.categoryId)
        assertEquals(BigDecimal("9.50"), bread.taxRate.ratePercent)
        assertEquals("REDUCED", bread.taxRate.taxTreatmentType)
        assertTrue(items.getValue("Mineralna voda 0,5 l").isVariableQuantity)

        val settings = repository.getBusinessSettings()
        assertEquals("TRUB5", settings.businessPremiseId)
        assertEquals("BLAG2", settings.electronicDeviceId)
        assertEquals("C", settings.invoiceNumberingMode)
        // Numbering mode C with counter start 100; BackofficeSyncTest shows the first bill is then
        // numbered 101.
        assertEquals(100, settings.invoiceCounterStart)
        assertEquals("PRODUCTION", settings.fursEnvironment)
        assertTrue(settings.backofficeSyncEnabled)
        assertEquals("Primer", settings.companyShortName)
    }

    @Test
    fun `the import is refused once receipts exist and the catalogue stays`() = runBlocking {
        activate()
        repository.seedIfEmpty()
        val catalogue = repository.observeAllItems().first()
        // A minimal closed order is inserted straight through the DAO; one closed receipt is
        // enough to block the import.
        database.posDao().insertOrder(
            OrderEntity(status = "CLOSED", userId = 1, openedAtEpochMillis = 1L, billNumber = 1),
        )

        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { import("482913") } }
        assertTrue(refused.message!!.startsWith("Uvoz je ustavljen"))
        // The refused import leaves the items equal to the seeded catalogue and the package still
        // at the office.
        assertEquals(catalogue, repository.observeAllItems().first())
        assertTrue(backoffice.hasSetupPackage("482913"))
    }

    @Test
    fun `an unknown code and a device without activation are refused`() = runBlocking {
        // Before activation the import is refused with its own message.
        val notActivated = assertThrows(IllegalStateException::class.java) { runBlocking { import("482913") } }
        assertEquals("Terminal ni aktiviran s pisarno.", notActivated.message)

        activate()
        val unknown = assertThrows(IllegalStateException::class.java) { runBlocking { import("999999") } }
        assertEquals("Paket s to kodo ne obstaja.", unknown.message)
        // A lookup of an unknown code leaves the real package in place.
        assertTrue(backoffice.hasSetupPackage("482913"))
    }
}
