package si.fenrelor.next.sync

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.ActivatedCompany
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.stubs.BackofficeStandIn
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class BackofficeSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backoffice = BackofficeStandIn()
    private lateinit var database: PosDatabase
    private lateinit var repository: PosRepository
    /**
     * The processor is built on the same repository the sales go through, so it sees the orders
     * they close.
     */
    private lateinit var processor: BackofficeSyncProcessor
    private lateinit var company: ActivatedCompany

    @Before
    fun start() = runBlocking {
        // This must come before any request, or the JVM's HttpURLConnection rejects PATCH. Repeat
        // calls change nothing once the method array holds PATCH.
        allowHttpPatchAsOnAndroid()
        backoffice.start()
        database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).build()
        repository = PosRepository(database)
        processor = BackofficeSyncProcessor(context, repository)
        // Defaults are ensured before the activated company is saved, the same order
        // SetupPackageImportTest uses.
        repository.ensureBusinessSettingsDefaults()
        val activation = DeviceActivationClient(context).activate("12345679", "K7MPQ2XR")
        company = activation.company
        repository.saveActivatedCompany(company, activation.token)
    }

    @After
    fun stop() {
        // Closing both after each test keeps requests and rows from carrying into the next test.
        backoffice.close()
        database.close()
    }

    /** The setup package puts the register in PRODUCTION with sync on (TRUB5 / BLAG2, bills from 101). */
    private suspend fun importSetupPackage() {
        DeviceSetupPackageImporter(database).importPackage("482913") { repository.seedIfEmpty() }
    }

    /**
     * The item is found by exact name, and single fails on zero or several matches. The draft
     * becomes one line paid by one CheckoutPayment whose amount equals the line total in every
     * call here, e.g. 2 Rogljic at 1.10 gives 2.20. The !! fails the test if checkout returns
     * null.
     */
    private suspend fun sell(itemName: String, quantity: Int, cash: String) {
        val user = repository.observeAllUsers().first().first()
        val item = repository.observeAllItems().first().single { it.name == itemName }
        repository.replaceDraft(user, listOf(OrderLineDraft(0, item, quantity)))
        repository.checkout(user, listOf(CheckoutPayment(1, BigDecimal(cash))), null)!!
    }

    @Test
    fun `closed receipts and the structure land in the back office, orders are marked, a wrong token is reported`() = runBlocking {
        importSetupPackage()
        sell("Rogljic", 2, "2.20")

        // One closed receipt is synced, with nothing failed or left queued.
        assertEquals(BackofficeSyncResult(syncedCount = 1, failedCount = 0, queuedCount = 0, firstError = null), processor.testAndSyncPendingOrders())

        assertEquals("Primer trgovina d.o.o.", backoffice.rows("mpos_companies").single().getString("company_name"))
        // The register key joins tax number, premise and device ids, and the receipt key adds the
        // bill number. A counter start of 100 makes the first bill 101.
        assertEquals("12345679-TRUB5-BLAG2", backoffice.rows("mpos_registers").single().getString("register_key"))
        // All three package items are sent, not only the one sold.
        assertEquals(3, backoffice.rows("mpos_items").size)
        val receipt = backoffice.rows("mpos_receipts").single()
        assertEquals("12345679-TRUB5-BLAG2-101", receipt.getString("receipt_key"))
        assertEquals("2.20", receipt.getString("total_amount"))
        val line = backoffice.rows("mpos_receipt_lines").single()
        assertEquals("Rogljic" to 2, line.getString("item_name") to line.getInt("quantity"))
        assertEquals("2.20", backoffice.rows("mpos_receipt_payments").single().getString("amount"))
        // A successful run marks the order, so none remain ready for sync.
        assertEquals(0, repository.countOrdersReadyForBackofficeSync())

        // A 43-character token the office does not know replaces the valid one, and the next run
        // throws with the office's refusal message.
        repository.saveActivatedCompany(company, "W".repeat(43))
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { processor.testAndSyncPendingOrders() } }
        assertEquals("Neveljaven zeton naprave.", refused.message)
    }

    @Test
    fun `a later run adds the new receipt and keeps one copy of the structure`() = runBlocking {
        importSetupPackage()
        sell("Rogljic", 1, "1.10")
        processor.testAndSyncPendingOrders()
        sell("Kruh polnozrnati", 1, "2.40")

        // The second run syncs only the new receipt, and company and items are not duplicated.
        assertEquals(1, processor.testAndSyncPendingOrders().syncedCount)
        assertEquals(listOf("12345679-TRUB5-BLAG2-101", "12345679-TRUB5-BLAG2-102"), backoffice.rows("mpos_receipts").map { it.getString("receipt_key") })
        assertEquals(1, backoffice.rows("mpos_companies").size)
        assertEquals(3, backoffice.rows("mpos_items").size)
        assertEquals(2, backoffice.rows("mpos_receipt_lines").size)
    }

    @Test
    fun `outside production nothing is sent`() = runBlocking {
        // Seeding without the package leaves the register outside production, so the processor
        // refuses and no company row reaches the office.
        repository.seedIfEmpty()
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { processor.testAndSyncPendingOrders() } }
        assertEquals("Sinhronizacija je na voljo samo v produkcijskem okolju.", refused.message)
        assertTrue(backoffice.rows("mpos_companies").isEmpty())
    }

    @Test
    fun `an office account logs in with its password and a wrong password is reported`() = runBlocking {
        importSetupPackage()
        sell("Rogljic", 1, "1.10")
        // Saves office settings with this e-mail and the given password; the other positional
        // values stay fixed.
        suspend fun useAccount(password: String) = repository.saveOtherSettings(
            false, true, true, true, true, 4, 5, true, BackofficeDefaults.BASE_URL, "blagajna@primer.example", password, null,
        )

        useAccount("napacno-geslo")
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { processor.testAndSyncPendingOrders() } }
        // This message is the office's reply to the failed credential check.
        assertEquals("Invalid user credentials.", refused.message)

        useAccount("Sinhro-2026")
        assertEquals(1, processor.testAndSyncPendingOrders().syncedCount)
        assertEquals("12345679-TRUB5-BLAG2-101", backoffice.rows("mpos_receipts").single().getString("receipt_key"))
    }
}
