/*
 * Robolectric tests of PosRepository against an in-memory Room database that is rebuilt before
 * every test. Most tests first call seed(), which repeats the app's start-up sequence, and then
 * exercise one area. The areas are settings forms, cashier and app PINs, catalogue saving and
 * delete guards, the cashier's draft order, checkout, bill numbers, storno, receipt filters,
 * fiscalization retries, back-office sync marks, company activation and the demo reset. sell()
 * turns a fixed draft into a closed order, and many tests start from that order.
 */
package si.fenrelor.next.core.database

import androidx.room.Room
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.model.ActivatedCompany
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosUser

@RunWith(RobolectricTestRunner::class)
class PosRepositoryTest {
    private lateinit var database: PosDatabase
    private lateinit var repository: PosRepository
    /**
     * The day filters are queried with today's date in this zone.
     */
    private val zone = ZoneId.of("Europe/Ljubljana")

    @Before
    fun setUp() {
        // Room refuses synchronous queries on the main thread by default, and runBlocking runs
        // these tests on the test's main thread.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PosDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        repository = PosRepository(database)
    }

    @After
    fun tearDown() = database.close()

    /** The start-up sequence of AppContainer. */
    private suspend fun seed() {
        repository.seedIfEmpty()
        repository.ensureBusinessSettingsDefaults()
        repository.ensureTaxRatePresets()
        repository.ensurePaymentMethodPresets()
    }

    /**
     * Runs the suspending block inside assertThrows and returns the thrown exception for further
     * checks; it fails the test if nothing of that type is thrown.
     */
    private fun <T : Throwable> fails(type: Class<T>, block: suspend () -> Unit): T =
        assertThrows(type) { runBlocking { block() } }

    /**
     * User 2 is the seeded non-admin cashier; user 1 is the admin.
     */
    private suspend fun cashier(): PosUser = repository.getUser(2)!!
    /**
     * single throws unless exactly one item has that name.
     */
    private suspend fun item(name: String): PosItem = repository.observeAllItems().first().single { it.name == name }

    /** Coca Cola x2 and Snickers x1 (6.00) as the cashier's draft, then paid: cash 6.00 from 10.00. */
    private suspend fun sell(): ClosedOrder {
        val user = cashier()
        repository.replaceDraft(user, listOf(OrderLineDraft(0, item("Coca Cola"), 2), OrderLineDraft(0, item("Snickers"), 1)))
        // Payment method 1 is cash, so receiving 10 against a 6.00 total leaves 4.00 change; !!
        // fails the test if checkout returns null.
        return repository.checkout(user, listOf(CheckoutPayment(1, BigDecimal("6.00"))), BigDecimal("10"))!!
    }

    @Test
    fun seedsDemoDataAndDefaultsOnce() = runBlocking {
        // Before anything is stored the settings flows give the defaults, never null.
        assertEquals("Demo podjetje d.o.o.", repository.observeBusinessSettings().first().companyName)
        assertEquals("PREVIEW", repository.observePrinterSettings().first().printerMode)
        // Seeding twice must not duplicate anything: still two users, four items and six tax
        // rates.
        seed()
        seed()
        assertEquals(listOf("Ime", "Ime2"), repository.observeAllUsers().first().map { it.firstName })
        // The order is not by id: preset 6 is listed between rates 2 and 3.
        assertEquals(listOf(1L, 2L, 6L, 3L, 4L, 5L), repository.observeTaxRates().first().map { it.id })
        assertEquals(listOf("CASH", "CARD", "VOUCHER", "OTHER"), repository.observeActivePaymentMethods().first().map { it.code })
        assertEquals(listOf("Pijaca", "Hrana"), repository.observeCategories().first().map { it.name })
        val snacks = repository.observeItems(2).first()
        assertEquals(listOf("Snickers", "Mars"), snacks.map { it.name })
        // Rates come back with two decimal places, so 22 is read as 22.00.
        assertEquals(BigDecimal("22.00"), snacks.first().taxRate.ratePercent)
        assertEquals(4, repository.observeAllItems().first().size)
        assertEquals("DEMOBP", repository.getBusinessSettings().businessPremiseId)
        assertEquals(32, repository.getPrinterSettings().lineWidth)
    }

    @Test
    fun savesEachSettingsFormTwice() = runBlocking {
        seed()
        for (name in listOf("Prva d.o.o.", "Druga d.o.o.")) {
            // The padded address and pe1 are stored trimmed, and the empty pe2 is stored as null.
            repository.saveCompanySettings(name, " Ulica 1 ", "Maribor", "2000", "12345678", " SI56 ", "", true, "Trgovina")
            repository.saveOtherSettings(
                true, true, true, true, true, 4, 5, false,
                "https://backoffice.example/api", "ops@shop.example", "secret", "4321",
            )
            repository.savePrinterSettings("ESC_POS_LAN", "Kuhinja", "127.0.0.1", 9100, 48, true)
        }
        val settings = repository.getBusinessSettings()
        assertEquals("Druga d.o.o.", settings.companyName)
        assertEquals("Ulica 1", settings.companyAddress)
        assertEquals("SI56", settings.pe1)
        assertNull(settings.pe2)
        assertEquals(4, settings.productGridColumns)
        assertEquals("ops@shop.example", settings.backofficeEmail)
        // The last argument of saveOtherSettings becomes the new app access PIN.
        assertTrue(repository.authenticateAppAccess("4321"))
        assertEquals(48, repository.observePrinterSettings().first().lineWidth)
    }

    @Test
    fun checksCashierAndAppAccessPins() = runBlocking {
        seed()
        // The seeded admin's PIN is "1"; a wrong PIN and an unknown user both give null, not an
        // exception.
        assertEquals("Ime", repository.authenticate(1, "1")?.firstName)
        assertNull(repository.authenticate(1, "12345"))
        assertNull(repository.authenticate(99, "1"))
        // The default app PIN is 1234, and the input is trimmed before it is checked.
        assertTrue(repository.authenticateAppAccess(" 1234 "))
        assertFalse(repository.authenticateAppAccess("4321"))
    }

    @Test
    fun savesAndDeletesCatalogueWithItsGuards() = runBlocking {
        seed()
        // The only admin stays; once a second admin exists the first may go.
        fails(IllegalStateException::class.java) { repository.deleteUser(1) }
        // The new user gets id 3, PIN 7777 and a trimmed first name.
        repository.saveUser(null, " Ana ", "", "7777", null, null, null, true, true, true, "U003")
        assertEquals("Ana", repository.authenticate(3, "7777")?.firstName)
        repository.deleteUser(1)
        assertEquals(listOf("Ana", "Ime2"), repository.observeAllUsers().first().map { it.firstName })

        val customerId = repository.saveCustomer(PosCustomer(0, " Kupec d.o.o. ", "Pot 2", null, null, "87654321", null, null, null))
        assertEquals("Kupec d.o.o.", repository.getCustomers().single().name)
        repository.deleteCustomer(customerId)
        assertTrue(repository.getCustomers().isEmpty())

        // The seeded category 1 cannot be deleted, but a new empty category can.
        fails(IllegalStateException::class.java) { repository.deleteCategory(1) }
        repository.saveCategory(null, "Prazna", 3, null, null)
        val empty = repository.observeCategories().first().single { it.name == "Prazna" }
        repository.deleteCategory(empty.id)
        assertEquals(2, repository.observeCategories().first().size)

        // Seeded rate 3 cannot be deleted, and a second 0,00 EXEMPT rate is refused. A new 8 %
        // rate is stored as 8.00 and can be removed again, leaving the six seeded rates.
        fails(IllegalStateException::class.java) { repository.deleteTaxRate(3) }
        fails(IllegalStateException::class.java) { repository.saveTaxRate(null, "0,00 Novo", BigDecimal.ZERO, "EXEMPT") }
        repository.saveTaxRate(null, "8,00 Test", BigDecimal("8"), "STANDARD")
        val added = repository.observeTaxRates().first().single { it.name == "8,00 Test" }
        assertEquals(BigDecimal("8.00"), added.ratePercent)
        repository.deleteTaxRate(added.id)
        assertEquals(6, repository.observeTaxRates().first().size)

        // The code " gift " is stored trimmed and upper-cased as GIFT.
        repository.savePaymentMethod(null, "Darilni bon", " gift ", 5, true, false)
        val gift = repository.observeAllPaymentMethods().first().single { it.code == "GIFT" }
        repository.deletePaymentMethod(gift.id)
        assertEquals(4, repository.observeAllPaymentMethods().first().size)

        repository.saveItem(
            null, "Voda", "kos", BigDecimal("1.50"), null, 1, 2, true, "", false, false, null, 3,
            null, null, null, null, null, null,
        )
        val water = item("Voda")
        // An empty item type is stored as BLAGO.
        assertEquals("BLAGO", water.itemType)
        repository.deleteItem(water.id)
        // An item on a cashier's draft is in use.
        repository.replaceDraft(cashier(), listOf(OrderLineDraft(0, item("Mars"), 1)))
        fails(IllegalStateException::class.java) { repository.deleteItem(item("Mars").id) }
        assertEquals(listOf("Coca Cola", "Mars", "Snickers", "Sprite"), repository.observeAllItems().first().map { it.name })
    }

    @Test
    fun refusesVatRatesForCompanyOutsideVat() = runBlocking {
        seed()
        repository.saveCompanySettings("S.p.", null, null, null, "12345678", null, null, false, null)
        fails(IllegalStateException::class.java) {
            repository.saveItem(null, "Kava", "kos", BigDecimal.ONE, null, 1, 1, true, "BLAGO", false, false, null, 1, null, null, null, null, null, null)
        }
        repository.saveItem(null, "Kava", "kos", BigDecimal.ONE, null, 1, 3, true, "BLAGO", false, false, null, 1, null, null, null, null, null, null)
        assertEquals("EXEMPT", item("Kava").taxRate.taxTreatmentType)
    }

    @Test
    fun keepsAndRestoresCashiersOpenOrder() = runBlocking {
        seed()
        val user = cashier()
        val customerId = repository.saveCustomer(PosCustomer(0, "Kupec", null, null, null, null, null, null, null))
        repository.replaceDraft(user, listOf(OrderLineDraft(0, item("Sprite"), 1)), customerId)
        // The second save replaces the lines instead of adding to them: Sprite ends at 3, not 4,
        // and the note and customer are kept.
        repository.replaceDraft(user, listOf(OrderLineDraft(0, item("Sprite"), 3), OrderLineDraft(0, item("Mars"), 1, note = "brez")), customerId)
        val restored = repository.loadDraft(user.id)
        assertEquals(listOf("Sprite" to 3, "Mars" to 1), restored.map { it.item.name to it.quantity })
        assertEquals("brez", restored[1].note)
        assertEquals(BigDecimal("9.50"), restored[0].item.taxRate.ratePercent)
        assertEquals(customerId, repository.getDraftCustomerId(user.id))
        // One open order per cashier, however often the cart is saved; the admin has none.
        assertEquals(1, database.posDao().countOrdersTotal())
        assertTrue(repository.loadDraft(1).isEmpty())
        repository.setDraftCustomer(user.id, null)
        assertNull(repository.getDraftCustomerId(user.id))
        // An unknown customer id is refused with IllegalArgumentException.
        fails(IllegalArgumentException::class.java) { repository.setDraftCustomer(user.id, 999) }
        // Saving an empty cart deletes the open order, so the order count drops to 0.
        repository.replaceDraft(user, emptyList())
        assertTrue(repository.loadDraft(user.id).isEmpty())
        assertEquals(0, database.posDao().countOrdersTotal())
    }

    @Test
    fun checksOutWithPaymentsChangeAndReceiptSnapshot() = runBlocking {
        seed()
        val order = sell()
        assertEquals(1, order.billNumber)
        assertEquals(BigDecimal("6.00"), order.totals.total)
        assertEquals(BigDecimal("4.00"), order.changeAmount)
        assertTrue(repository.loadDraft(2).isEmpty())
        val stored = repository.getClosedOrder(order.id)!!
        assertEquals(listOf("Coca Cola", "Snickers"), stored.lines.map { it.item.name })
        assertEquals("Gotovina", stored.paymentMethod.name)
        assertEquals("Demo podjetje d.o.o.", stored.sellerSnapshot?.companyName)
        assertEquals(BigDecimal("10.00"), stored.receivedCashAmount)
        assertEquals("DEMOBP", stored.businessPremiseIdSnapshot)
        assertEquals("PENDING", stored.fiscalStatus)
        assertEquals(2, sell().billNumber)
    }

    @Test
    fun refusesCheckoutWhenPaymentsDifferFromTotal() = runBlocking {
        seed()
        val user = cashier()
        // Checkout with no draft returns null instead of throwing.
        assertNull(repository.checkout(user, listOf(CheckoutPayment(1, BigDecimal.ONE)), null))
        repository.replaceDraft(user, listOf(OrderLineDraft(0, item("Mars"), 2)))
        // Mars x2 comes to 4.00, so payments of 2.00 + 1.99 = 3.99 are a cent short and refused.
        // An empty payment list is refused too, and the draft survives both failures.
        fails(IllegalStateException::class.java) {
            repository.checkout(user, listOf(CheckoutPayment(1, BigDecimal("2.00")), CheckoutPayment(2, BigDecimal("1.99"))), null)
        }
        fails(IllegalStateException::class.java) { repository.checkout(user, emptyList(), null) }
        assertEquals(1, repository.loadDraft(user.id).size)
        // Card 3 plus cash 1 covers the 4.00 total; 5 cash received minus the 1 cash share gives
        // 4.00 change. The label joins the method names in the order given.
        val split = repository.checkout(user, listOf(CheckoutPayment(2, BigDecimal("3")), CheckoutPayment(1, BigDecimal("1"))), BigDecimal("5"))!!
        assertEquals(BigDecimal("4.00"), split.changeAmount)
        assertEquals("Kartica + Gotovina", repository.getFilteredReceipts(null, null, null).single().paymentMethodLabel)
    }

    @Test
    fun billNumbersStartAfterConfiguredCounter() = runBlocking {
        seed()
        val s = repository.getBusinessSettings()
        // Bill numbering continues after the configured counter of 100, so the next sale gets 101;
        // the null street is stored as null.
        repository.saveFursSettings(
            s.businessPremiseId, s.electronicDeviceId, "PREMIK", null, null, null, null, null, null, null, null,
            "10593431", null, null, null, "B", 100, null, null, "TEST", "TLS_1_2",
        )
        assertNull(repository.getBusinessSettings().premiseStreet)
        assertEquals(101, sell().billNumber)
    }

    @Test
    fun reversesClosedReceiptOnce() = runBlocking {
        seed()
        val order = sell()
        // The storno takes the next bill number, 2, with negated quantities and total, and links
        // back to the original. A second storno of the same receipt, or a storno of the storno, is
        // refused.
        val storno = repository.stornoReceipt(order.id)
        assertEquals(2, storno.billNumber)
        assertEquals(BigDecimal("-6.00"), storno.totals.total)
        assertEquals(listOf(-2, -1), storno.lines.map { it.quantity })
        val listed = repository.getFilteredReceipts(2, null, null).single()
        assertTrue(listed.isStorno)
        assertEquals(1, listed.stornoOfBillNumber)
        assertEquals(BigDecimal("-6.00"), listed.amount)
        assertEquals(order.id, repository.getClosedOrder(storno.id)!!.stornoOfOrderId)
        fails(IllegalStateException::class.java) { repository.stornoReceipt(order.id) }
        fails(IllegalStateException::class.java) { repository.stornoReceipt(storno.id) }
        // The storno waits for fiscalization like any closed receipt.
        assertTrue(repository.getOrdersReadyForFiscalRetry(10).any { it.id == storno.id })
    }

    @Test
    fun filtersReceiptsByBillNumberAndDayWithCopyCounts() = runBlocking {
        seed()
        val first = sell()
        sell()
        // A fresh receipt's next copy number is 1; once copy 1 is recorded, the next is 2.
        repository.recordReceiptCopy(first.id, repository.getNextReceiptCopyNumber(first.id), System.currentTimeMillis())
        assertEquals(2, repository.getNextReceiptCopyNumber(first.id))
        val today = LocalDate.now(zone)
        // The day range includes both ends, so today to today finds both sales, and a range ending
        // yesterday finds none.
        assertEquals(listOf(1, 2), repository.getFilteredReceipts(null, today, today).map { it.billNumber }.sorted())
        assertEquals(listOf(1 to 1), repository.getFilteredReceipts(1, null, null).map { it.billNumber to it.printedCopyCount })
        assertEquals(0, repository.getFilteredReceipts(2, null, null).single().printedCopyCount)
        assertTrue(repository.getFilteredReceipts(null, today.minusDays(3), today.minusDays(1)).isEmpty())
        assertEquals(2, repository.getFilteredClosedOrders(null, today, null).size)
    }

    @Test
    fun marksFiscalRetryAndSuccess() = runBlocking {
        seed()
        val order = sell()
        val now = System.currentTimeMillis()
        // A retry is not due at the moment it is marked, but is due within two minutes. The error
        // text and protective code are kept with it.
        repository.markFiscalizationRetry(order.id, "Povezava ni uspela", "zoi")
        assertTrue(repository.getOrdersReadyForFiscalRetry(10, now).none { it.id == order.id })
        val due = repository.getOrdersReadyForFiscalRetry(10, now + 2 * 60_000L).single()
        assertEquals("RETRY_PENDING", due.fiscalStatus)
        assertEquals("Povezava ni uspela", due.fiscalError)
        assertEquals("zoi", due.protectiveIdCode)
        // Success stores the unique invoice id and clears the error, and a Long.MAX_VALUE cutoff
        // shows the order is never retried.
        repository.markFiscalizationSuccess(order.id, "eor-1", "zoi", "zoi")
        val done = repository.getClosedOrder(order.id)!!
        assertEquals("FISCALIZED", done.fiscalStatus)
        assertEquals("eor-1", done.uniqueInvoiceId)
        assertNull(done.fiscalError)
        assertTrue(repository.getOrdersReadyForFiscalRetry(10, Long.MAX_VALUE).isEmpty())
        assertEquals("FISCALIZED", repository.getFilteredReceipts(1, null, null).single().fiscalStatus)
    }

    @Test
    fun failsFiscalisationAfterFiveAttempts() = runBlocking {
        seed()
        val order = sell()
        // A sale starts with no attempts: after four retries it is still RETRY_PENDING, and the
        // fifth retry turns it FAILED with a count of 5.
        repeat(4) { repository.markFiscalizationRetry(order.id, "napaka") }
        assertEquals("RETRY_PENDING", repository.getClosedOrder(order.id)!!.fiscalStatus)
        repository.markFiscalizationRetry(order.id, "napaka")
        assertEquals("FAILED", repository.getClosedOrder(order.id)!!.fiscalStatus)
        assertEquals(5, database.posDao().getOrderById(order.id)!!.fiscalAttemptCount)
    }

    @Test
    fun marksBackofficeSync() = runBlocking {
        seed()
        val order = sell()
        // A new sale is queued for sync. A failure keeps it queued and stores the error; success
        // removes it from the queue and clears the error.
        assertEquals(1, repository.countOrdersReadyForBackofficeSync())
        repository.markBackofficeSyncFailure(order.id, "503")
        assertEquals(listOf(order.id), repository.getOrdersReadyForBackofficeSync().map { it.id })
        assertEquals("503", database.posDao().getOrderById(order.id)!!.backofficeSyncError)
        repository.markBackofficeSyncSuccess(order.id)
        assertEquals(0, repository.countOrdersReadyForBackofficeSync())
        assertTrue(repository.getOrdersReadyForBackofficeSync().isEmpty())
        assertEquals("SYNCED", repository.getFilteredReceipts(null, null, null).single().backofficeSyncStatus)
        assertNull(database.posDao().getOrderById(order.id)!!.backofficeSyncError)
    }

    @Test
    fun activationStoresDeviceAccountAndLocksTaxNumber() = runBlocking {
        seed()
        val company = ActivatedCompany(
            "Podjetje d.o.o.", "Podjetje", "12345678", null, "SI12345678", null, null, null,
            "Cesta 3", "Celje", "3000", null, null, true,
        )
        // Activation stores the device email, uses the token as the back-office password, takes
        // the VAT id from the company and leaves sync off.
        repository.saveActivatedCompany(company, "token-abc")
        val settings = repository.getBusinessSettings()
        assertEquals(BackofficeDefaults.DEVICE_EMAIL, settings.backofficeEmail)
        assertEquals("token-abc", settings.backofficePassword)
        assertEquals("SI12345678", settings.companyVatId)
        assertFalse(settings.backofficeSyncEnabled)
        // An activated device keeps its tax number, and another company cannot take the device.
        fails(IllegalArgumentException::class.java) {
            repository.saveCompanySettings("X", null, null, null, "87654321", null, null, true, null)
        }
        fails(IllegalArgumentException::class.java) {
            repository.saveActivatedCompany(company.copy(taxNumber = "87654321"), "token-xyz")
        }
        // Re-running the defaults afterwards must not overwrite the device email.
        repository.ensureBusinessSettingsDefaults()
        assertEquals(BackofficeDefaults.DEVICE_EMAIL, repository.getBusinessSettings().backofficeEmail)
    }

    @Test
    fun resetsDemoReceiptsOnlyInTestEnvironment() = runBlocking {
        seed()
        val order = sell()
        repository.stornoReceipt(order.id)
        // In the test environment the reset removes both the sale and its storno.
        repository.resetDemoReceiptData()
        assertEquals(0, database.posDao().countOrdersTotal())
        sell()
        val s = repository.getBusinessSettings()
        // Switching the FURS environment to PRODUCTION also turns sync on. After that the reset is
        // refused and the sale stays.
        repository.saveFursSettings(
            s.businessPremiseId, s.electronicDeviceId, s.premiseType, "Glavna cesta", "1", "Ljubljana", "Ljubljana",
            "1000", null, null, null, "10593431", null, null, null, "B", 0, null, null, "PRODUCTION", "TLS_1_2",
        )
        assertTrue(repository.getBusinessSettings().backofficeSyncEnabled)
        fails(IllegalStateException::class.java) { repository.resetDemoReceiptData() }
        assertEquals(1, database.posDao().countOrdersTotal())
    }
}
