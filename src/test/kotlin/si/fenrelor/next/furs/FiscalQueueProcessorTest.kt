/*
 * Runs the fiscal queue against an in-memory Room database and the furs endpoint started in setUp.
 * Each test closes a receipt through PosRepository.checkout, hands it to
 * FiscalQueueProcessor.submitOrQueue, then reads back the stored order and the newest outbox
 * invoice request. setUp must keep its order: the certificate is installed before usePremise
 * stores its path, and premise PP1 is registered before any receipt is sent, which is why the PP9
 * test gets a refusal. When furs is stopped the receipt is left for processPendingOrders, which
 * the retry test runs by hand once the order is due.
 */
package si.fenrelor.next.furs

import androidx.room.Room
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.database.PosDatabase
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.stubs.FursStandIn

@RunWith(RobolectricTestRunner::class)
class FiscalQueueProcessorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val furs = FursStandIn()
    /**
     * Room refuses queries on the main thread by default; this allows the DAO calls made from
     * runBlocking on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, PosDatabase::class.java).allowMainThreadQueries().build()
    private val repository = PosRepository(database)
    /**
     * The processor and service share this context, so lastInvoiceRequest finds their outbox files
     * under the same files directory.
     */
    private val processor = FiscalQueueProcessor(context, repository, FursInvoiceFiscalService(context))
    private lateinit var certificatePath: String
    private lateinit var cashier: PosUser

    @Before
    fun setUp() = runBlocking {
        furs.start()
        certificatePath = FursCertificateInstaller(context).install(CLIENT_P12.path, P12_PASSWORD).installedPath
        repository.seedIfEmpty()
        repository.ensureBusinessSettingsDefaults()
        repository.saveCompanySettings("Test d.o.o.", "Glavna 1", "Ljubljana", "1000", TAX_NUMBER, null, null, true, null)
        usePremise("PP1")
        // Registers PP1 with the settings just saved; any other premise id used later stays
        // unregistered.
        FursBusinessPremiseRegistrar(context).submit(repository.getBusinessSettings())
        // The seeded admin becomes the cashier once it holds CASHIER_TAX_NUMBER, since
        // FursInvoiceFiscalServiceTest shows a receipt without a cashier tax number is skipped;
        // getUser reloads it with the saved value.
        val admin = repository.observeUsers().first().first { it.isAdmin }
        repository.saveUser(admin.id, admin.firstName, admin.lastName, null, admin.email, admin.phoneNumber,
            CASHIER_TAX_NUMBER, true, true, true, admin.code)
        cashier = repository.getUser(admin.id)!!
    }

    @After
    fun tearDown() {
        furs.stop()
        database.close()
    }

    /**
     * Replaces only the premise id and keeps certificatePath in the stored settings, so this may
     * run only after setUp has set it.
     */
    private suspend fun usePremise(premiseId: String) = repository.saveFursSettings(
        premiseId, "B1", "STALNI", "Glavna", "1a", "Ljubljana", "Ljubljana", "1000", "1734", "12", "3",
        CASHIER_TAX_NUMBER, null, "2026-01-01", null, "B", 0, certificatePath, P12_PASSWORD, "TEST", "TLS_1_2",
    )

    private suspend fun checkout(): ClosedOrder {
        // Takes the first two seeded items at quantities 1 and 2. With prices 2.00 and 3.00 the
        // single payment would be 2.00 + 3.00 × 2 = 8.00, equal to the order total.
        val items = repository.observeAllItems().first().take(2)
        repository.replaceDraft(cashier, items.mapIndexed { index, item -> OrderLineDraft(index.toLong(), item, index + 1) })
        val total = items[0].price + items[1].price * 2.toBigDecimal()
        return repository.checkout(cashier, listOf(CheckoutPayment(1, total)), null)!!
    }

    @Test
    fun fiscalizesClosedReceiptAndStoresZoiAndEor() = runBlocking {
        val order = checkout()

        val result = processor.submitOrQueue(order)

        assertTrue(result.message, result.submitted)
        val stored = repository.getClosedOrder(order.id)!!
        assertEquals("FISCALIZED", stored.fiscalStatus)
        // The unique invoice id is 36 hex-and-dash characters; the protective id is 32 lowercase
        // hex characters.
        assertTrue(Regex("[0-9a-f-]{36}").matches(stored.uniqueInvoiceId!!))
        assertTrue(Regex("[0-9a-f]{32}").matches(stored.protectiveId!!))
        // The invoice number sent is the receipt's bill number as text.
        assertEquals(order.billNumber.toString(), lastInvoiceRequest(context).getJSONObject("InvoiceIdentifier").getString("InvoiceNumber"))
    }

    @Test
    fun receiptOfUnregisteredPremiseGetsS006AndNoEor() = runBlocking {
        // PP9 was never registered, so the send is refused with S006; the order keeps no unique
        // invoice id, and fiscalError holds the code.
        usePremise("PP9")
        val order = checkout()

        val result = processor.submitOrQueue(order)

        assertFalse(result.submitted)
        assertEquals("S006", result.errorCode)
        val stored = repository.getClosedOrder(order.id)!!
        assertNull(stored.uniqueInvoiceId)
        assertTrue(stored.fiscalError!!.contains("S006"))
    }

    @Test
    fun receiptFailedForLackOfServerIsSentByPendingRun() = runBlocking {
        // With furs stopped the send fails, the order becomes RETRY_PENDING, and exactly one
        // immediate unique sync work is enqueued.
        furs.stop()
        val order = checkout()

        val failed = processor.submitOrQueue(order)

        assertFalse(failed.submitted)
        assertEquals("RETRY_PENDING", repository.getClosedOrder(order.id)!!.fiscalStatus)
        val retry = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fiscal-sync-immediate").get()
        assertEquals(1, retry.size)

        furs.start()
        // The retry is due a minute later.
        database.openHelper.writableDatabase.execSQL("UPDATE orders SET fiscal_next_retry_at = ?", arrayOf<Any>(0L))
        // Setting fiscal_next_retry_at to 0 on every order makes this one due at once;
        // processPendingOrders returns 1 for it.
        assertEquals(1, processor.processPendingOrders())

        val stored = repository.getClosedOrder(order.id)!!
        assertEquals("FISCALIZED", stored.fiscalStatus)
        assertTrue(stored.uniqueInvoiceId!!.isNotBlank())
        // The protective id computed on the failed attempt is reused, and the resend is flagged
        // SubsequentSubmit.
        assertEquals(failed.order.protectiveId, stored.protectiveId)
        assertTrue(lastInvoiceRequest(context).getBoolean("SubsequentSubmit"))
    }

    @Test
    fun stornoIsFiscalizedWithReferenceToOriginal() = runBlocking {
        val original = checkout()
        // The original is fiscalized first; its storno is a new closed order with a negative
        // amount whose ReferenceInvoice names the original's number and premise PP1.
        processor.submitOrQueue(original)
        val storno = repository.stornoReceipt(original.id)

        val result = processor.submitOrQueue(storno)

        assertTrue(result.message, result.submitted)
        assertTrue(repository.getClosedOrder(storno.id)!!.uniqueInvoiceId!!.isNotBlank())
        val invoice = lastInvoiceRequest(context)
        assertTrue(invoice.getDouble("InvoiceAmount") < 0)
        val reference = invoice.getJSONArray("ReferenceInvoice").getJSONObject(0).getJSONObject("ReferenceInvoiceIdentifier")
        assertEquals(original.billNumber.toString(), reference.getString("InvoiceNumber"))
        assertEquals("PP1", reference.getString("BusinessPremiseID"))
    }
}
