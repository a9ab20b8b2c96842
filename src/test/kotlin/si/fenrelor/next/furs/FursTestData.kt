/*
 * Shared fixtures for the FURS tests: constants, BusinessSettings with the fiscal fields filled, a
 * cashier and a cash payment method, builders for lines and closed orders, and a reader for the
 * newest invoice request. The fixtures agree with each other on premise PP1, device B1, numbering
 * mode B and the cashier's tax number. A closedOrder built with defaults therefore fits a premise
 * registered with fursSettings.
 */
package si.fenrelor.next.furs

import android.content.Context
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONObject
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser

// The cash register's client certificate (stubs/tls/client.p12) names this tax number.
const val TAX_NUMBER = "12345679"
/**
 * Also used as the software supplier tax number in fursSettings.
 */
const val CASHIER_TAX_NUMBER = "87654326"
const val P12_PASSWORD = "changeit"
/**
 * A relative path, resolved against the directory the tests run in.
 */
val CLIENT_P12 = File("stubs/tls/client.p12")

/**
 * A null certificatePath gives settings the service skips; premiseId and environment vary the
 * registered premise and the target.
 */
fun fursSettings(certificatePath: String?, premiseId: String = "PP1", environment: String = "TEST") = BusinessSettings(
    companyName = "Test d.o.o.", companyAddress = "Glavna 1", companyCity = "Ljubljana", companyPostalCode = "1000",
    companyTaxNumber = TAX_NUMBER, pe1 = null, pe2 = null, isVatRegistered = true,
    businessPremiseId = premiseId, electronicDeviceId = "B1", premiseType = "STALNI",
    premiseStreet = "Glavna", premiseHouseNumber = "1a", premiseCommunity = "Ljubljana", premiseCity = "Ljubljana",
    premisePostalCode = "1000", cadastralMunicipality = "1734", buildingNumber = "12", buildingPartNumber = "3",
    softwareSupplierTaxNumber = CASHIER_TAX_NUMBER, premiseValidFrom = "2026-01-01", premiseClosedAt = null,
    invoiceNumberingMode = "B", invoiceCounterStart = 0, certificatePath = certificatePath,
    certificatePassword = P12_PASSWORD, fursEnvironment = environment, tlsMode = "TLS_1_2",
    receiptPreviewBeforePrintEnabled = false, receiptQrEnabled = true, stornoEnabled = true,
    autoFiscalRetryEnabled = true, otherActionsButtonEnabled = false, productGridColumns = 3, productGridRows = 3,
    ftpBackupHost = null, ftpBackupPort = 21, ftpBackupUsername = null, ftpBackupPassword = null,
    ftpBackupRootPath = null, backofficeSyncEnabled = false, backofficeBaseUrl = null, backofficeEmail = null,
    backofficePassword = null, appAccessPinHash = "", cardTerminalEnabled = false, cardTerminalUseIntent = false,
    cardTerminalAppPackage = null, cardTerminalIpAddress = null, cardTerminalPort = 0, cardTerminalUsername = "",
    cardTerminalPassword = "", cardTerminalPoiId = null,
)

/**
 * The cashier of every order built by closedOrder.
 */
val cashier = PosUser(1, "Ana", "Novak", "", null, null, CASHIER_TAX_NUMBER, true, true, true, "1")
val cash = PosPaymentMethod(1, "Gotovina", "CASH", 1, true, true)

/**
 * Each line gets its own item and tax rate, both numbered with the line id. The rate defaults to
 * 22.00 STANDARD, so line(2, "1.10", 1, "9.50", "REDUCED") is a reduced-rate item.
 */
fun line(id: Long, price: String, quantity: Int, rate: String = "22.00", treatment: String = "STANDARD") = OrderLineDraft(
    lineId = id,
    item = PosItem(id, "Artikel $id", "kos", BigDecimal(price), null, 1, PosTaxRate(id, "DDV", BigDecimal(rate), treatment),
        null, true, "ITEM", false, false, null, 0, null, null, null, null, null),
    quantity = quantity,
)

/** A closed receipt as checkout builds it (totals from the lines, no discount). */
fun closedOrder(billNumber: Int, lines: List<OrderLineDraft>, premiseId: String = "PP1"): ClosedOrder {
    // Sums price × quantity at scale 2, so line(1, "12.20", 2) with line(3, "3.00", 1) gives
    // 27.40. setScale without a rounding mode throws if the sum needs more than two decimals.
    val total = lines.fold(BigDecimal.ZERO) { sum, it -> sum + it.item.price * BigDecimal(it.quantity) }.setScale(2)
    // The order id equals the bill number. One cash payment covers the whole total, the two middle
    // totals are zero, and closedAt is the current instant.
    return ClosedOrder(
        id = billNumber.toLong(), billNumber = billNumber, cashier = cashier,
        businessPremiseIdSnapshot = premiseId, electronicDeviceIdSnapshot = "B1",
        paymentMethod = cash, payments = listOf(OrderPayment(cash, total)), lines = lines,
        totals = OrderTotals(total, BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), total),
        closedAt = Instant.now(),
    )
}

/** The Invoice node of the newest invoice request in the app's outbox. */
fun lastInvoiceRequest(context: Context): JSONObject = File(context.filesDir, "furs/outbox").listFiles()!!
    .filter { it.name.startsWith("invoice-") && it.name.endsWith("-request.json") }
    .maxBy { it.lastModified() }
    .let { JSONObject(it.readText()).getJSONObject("InvoiceRequest").getJSONObject("Invoice") }
