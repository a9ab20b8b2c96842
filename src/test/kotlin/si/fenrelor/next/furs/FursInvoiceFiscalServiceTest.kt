package si.fenrelor.next.furs

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.core.furs.FiscalizationStatus
import si.fenrelor.next.stubs.FursStandIn

@RunWith(RobolectricTestRunner::class)
class FursInvoiceFiscalServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val furs = FursStandIn()
    private val service = FursInvoiceFiscalService(context)
    private lateinit var certificatePath: String

    @Before
    fun setUp() {
        furs.start()
        certificatePath = FursCertificateInstaller(context).install(CLIENT_P12.path, P12_PASSWORD).installedPath
        FursBusinessPremiseRegistrar(context).submit(fursSettings(certificatePath))
    }

    @After
    fun tearDown() = furs.stop()

    private fun fiscalize(order: si.fenrelor.next.core.model.ClosedOrder, premiseId: String = "PP1") = runBlocking {
        service.fiscalize(order, fursSettings(certificatePath, premiseId).toFursConfig())
    }

    private fun lastRequest(): JSONObject = File(context.filesDir, "furs/outbox").listFiles()!!
        .filter { it.name.startsWith("invoice-") && it.name.endsWith("-request.json") }
        .maxBy { it.lastModified() }
        .let { JSONObject(it.readText()).getJSONObject("InvoiceRequest").getJSONObject("Invoice") }

    @Test
    fun fiscalizesReceiptOfRegisteredPremise() {
        val lines = listOf(line(1, "12.20", 2), line(2, "1.10", 1, "9.50", "REDUCED"), line(3, "3.00", 1, "0.00", "EXEMPT"))
        val result = fiscalize(closedOrder(7, lines))

        assertEquals(FiscalizationStatus.SUBMITTED, result.status)
        assertTrue(Regex("[0-9a-f-]{36}").matches(result.uniqueInvoiceId!!))
        assertTrue(Regex("[0-9a-f]{32}").matches(result.protectiveId!!))
        val invoice = lastRequest()
        assertEquals(28.5, invoice.getDouble("InvoiceAmount"), 0.0)
        val taxes = invoice.getJSONArray("TaxesPerSeller").getJSONObject(0)
        val vat = taxes.getJSONArray("VAT")
        val rows = (0 until vat.length()).map { vat.getJSONObject(it) }
            .map { "${it.getDouble("TaxRate")}/${it.getDouble("TaxableAmount")}/${it.getDouble("TaxAmount")}" }
        assertEquals(listOf("22.0/20.0/4.4", "9.5/1.0/0.1"), rows)
        assertEquals(3.0, taxes.getDouble("ExemptVATTaxableAmount"), 0.0)
        assertEquals(CASHIER_TAX_NUMBER.toInt(), invoice.getInt("OperatorTaxNumber"))
    }

    @Test
    fun receiptOfUnregisteredPremiseGetsS006() {
        val result = fiscalize(closedOrder(8, listOf(line(1, "5.00", 1)), premiseId = "PP9"), premiseId = "PP9")

        assertEquals(FiscalizationStatus.SKIPPED, result.status)
        assertEquals("S006", result.errorCode)
        assertNull(result.uniqueInvoiceId)
    }

    @Test
    fun stornoCarriesReferenceToOriginal() {
        val original = closedOrder(9, listOf(line(1, "5.00", 1)))
        val storno = closedOrder(10, listOf(line(1, "5.00", -1))).copy(
            isStorno = true, stornoOfOrderId = original.id, stornoOfBillNumber = original.billNumber,
            stornoOfBusinessPremiseIdSnapshot = "PP1", stornoOfElectronicDeviceIdSnapshot = "B1",
            stornoOfClosedAt = original.closedAt,
        )

        assertEquals(FiscalizationStatus.SUBMITTED, fiscalize(storno).status)
        val invoice = lastRequest()
        assertEquals(-5.0, invoice.getDouble("InvoiceAmount"), 0.0)
        val reference = invoice.getJSONArray("ReferenceInvoice").getJSONObject(0).getJSONObject("ReferenceInvoiceIdentifier")
        assertEquals("9", reference.getString("InvoiceNumber"))
    }

    @Test
    fun unreachableServerIsSkippedWithoutErrorCode() {
        furs.stop()
        val result = fiscalize(closedOrder(11, listOf(line(1, "5.00", 1))))

        assertEquals(FiscalizationStatus.SKIPPED, result.status)
        assertNull(result.errorCode)
        assertNull(result.uniqueInvoiceId)
    }
}
