/*
 * Fiscalizes single receipts with FursInvoiceFiscalService and checks the result, the protective
 * mark and the invoice request in the outbox. setUp installs the certificate and registers premise
 * PP1 with fursSettings, so receipts built by closedOrder with the default premise are accepted.
 * Settings pass to the service through toFursConfig. Incomplete settings or orders come back
 * SKIPPED with a message and no unique invoice id.
 */
package si.fenrelor.next.furs

import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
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
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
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

    /**
     * Runs the suspend call on the test thread; the settings default to the registered PP1 setup.
     */
    private fun fiscalize(order: ClosedOrder, settings: BusinessSettings = fursSettings(certificatePath)) = runBlocking {
        service.fiscalize(order, settings.toFursConfig())
    }

    @Test
    fun fiscalizesReceiptOfRegisteredPremise() {
        // The lines total 12.20 × 2 + 1.10 + 3.00 = 28.50: one at 22 %, one reduced at 9.5 % and
        // one exempt.
        val lines = listOf(line(1, "12.20", 2), line(2, "1.10", 1, "9.50", "REDUCED"), line(3, "3.00", 1, "0.00", "EXEMPT"))
        val order = closedOrder(7, lines)
        val result = fiscalize(order)

        assertEquals(FiscalizationStatus.SUBMITTED, result.status)
        assertTrue(Regex("[0-9a-f-]{36}").matches(result.uniqueInvoiceId!!))
        // The protective mark signs the issue time in UTC, as its 'Z' says.
        val key = KeyStore.getInstance("PKCS12").apply { CLIENT_P12.inputStream().use { load(it, P12_PASSWORD.toCharArray()) } }
            .getKey("blagajna", P12_PASSWORD.toCharArray()) as PrivateKey
        val issued = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(order.closedAt.atOffset(ZoneOffset.UTC))
        // The signed text joins, with no separators, the tax number, the issue time, bill number
        // 7, premise PP1, device B1 and total 28.50. The protective id is the MD5 of the signature
        // in lowercase hex.
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update("${TAX_NUMBER}${issued}7PP1B128.50".toByteArray()) }.sign()
        assertEquals(MessageDigest.getInstance("MD5").digest(signature).joinToString("") { "%02x".format(it) }, result.protectiveId)
        val invoice = lastInvoiceRequest(context)
        assertEquals(28.5, invoice.getDouble("InvoiceAmount"), 0.0)
        val taxes = invoice.getJSONArray("TaxesPerSeller").getJSONObject(0)
        val vat = taxes.getJSONArray("VAT")
        val rows = (0 until vat.length()).map { vat.getJSONObject(it) }
            .map { "${it.getDouble("TaxRate")}/${it.getDouble("TaxableAmount")}/${it.getDouble("TaxAmount")}" }
        // 24.40 at 22 % splits into 20.00 taxable and 4.40 VAT, and 1.10 at 9.5 % into 1.00 and
        // 0.10. The exempt 3.00 is not a VAT row.
        assertEquals(listOf("22.0/20.0/4.4", "9.5/1.0/0.1"), rows)
        assertEquals(3.0, taxes.getDouble("ExemptVATTaxableAmount"), 0.0)
        // OperatorTaxNumber is the cashier's tax number, sent as a number.
        assertEquals(CASHIER_TAX_NUMBER.toInt(), invoice.getInt("OperatorTaxNumber"))
    }

    @Test
    fun productionSettingsReachProductionServer() {
        val settings = fursSettings(certificatePath, environment = "PRODUCTION")
        // The premise is registered again under PRODUCTION settings, so the receipt sent there
        // names a registered premise.
        FursBusinessPremiseRegistrar(context).submit(settings)

        val result = fiscalize(closedOrder(12, listOf(line(1, "5.00", 1))), settings)

        assertEquals(result.message, FiscalizationStatus.SUBMITTED, result.status)
    }

    @Test
    fun incompleteDataIsSkippedBeforeSending() {
        val order = closedOrder(13, listOf(line(1, "5.00", 1)))
        // Three separate gaps each skip the send: no certificate path, no cashier tax number
        // snapshot, and numbering mode A, where only B or C is taken.
        val noCertificate = fiscalize(order, fursSettings(null))
        val noOperator = fiscalize(order.copy(cashierTaxNumberSnapshot = null))
        val numberingA = fiscalize(order, fursSettings(certificatePath).copy(invoiceNumberingMode = "A"))

        listOf(noCertificate, noOperator, numberingA).forEach { result ->
            assertEquals(FiscalizationStatus.SKIPPED, result.status)
            assertNull(result.uniqueInvoiceId)
        }
        assertEquals("FURS certifikat ni nastavljen.", noCertificate.message)
        assertTrue(noOperator.message, noOperator.message.contains("Davcna stevilka blagajnika"))
        assertTrue(numberingA.message, numberingA.message.contains("B ali C"))
    }
}
