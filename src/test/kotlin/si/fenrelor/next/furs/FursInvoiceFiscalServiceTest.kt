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
    fun productionSettingsReachProductionServer() {
        FursBusinessPremiseRegistrar(context).submit(fursSettings(certificatePath, environment = "PRODUCTION"))
        val config = fursSettings(certificatePath, environment = "PRODUCTION").toFursConfig()

        val result = runBlocking { service.fiscalize(closedOrder(12, listOf(line(1, "5.00", 1))), config) }

        assertEquals(result.message, FiscalizationStatus.SUBMITTED, result.status)
    }

    @Test
    fun incompleteDataIsSkippedBeforeSending() {
        val order = closedOrder(13, listOf(line(1, "5.00", 1)))
        val noCertificate = runBlocking { service.fiscalize(order, fursSettings(null).toFursConfig()) }
        val noOperator = fiscalize(order.copy(cashierTaxNumberSnapshot = null))
        val numberingA = runBlocking { service.fiscalize(order, fursSettings(certificatePath).copy(invoiceNumberingMode = "A").toFursConfig()) }

        listOf(noCertificate, noOperator, numberingA).forEach { result ->
            assertEquals(FiscalizationStatus.SKIPPED, result.status)
            assertNull(result.uniqueInvoiceId)
        }
        assertEquals("FURS certifikat ni nastavljen.", noCertificate.message)
        assertTrue(noOperator.message, noOperator.message.contains("Davcna stevilka blagajnika"))
        assertTrue(numberingA.message, numberingA.message.contains("B ali C"))
    }
}
