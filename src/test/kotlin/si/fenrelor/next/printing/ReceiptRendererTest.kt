/*
 * Checks the text ReceiptRenderer produces for closed orders by splitting its output into lines
 * and asserting on exact rows at 32 and 48 columns. The top-level values build one fixed bill.
 * sampleOrder gives a regular receipt with a customer, two payments and cash change, and
 * sampleStorno derives its reversal from it. profile supplies the printer width and settings
 * supplies fallback seller data. The row helper rebuilds two-column rows the way the expected
 * receipt lays them out, so expected text follows the width instead of hard-coded spacing.
 */
package si.fenrelor.next.printing

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.ReceiptCopyInfo
import si.fenrelor.next.core.model.ReceiptCustomerSnapshot
import si.fenrelor.next.core.model.ReceiptSellerSnapshot
import si.fenrelor.next.core.printer.PrinterConnectionType
import si.fenrelor.next.core.printer.PrinterProfile
import si.fenrelor.next.core.printer.ReceiptRenderer

// Receipt data shared by the tests of this package.
internal val cashier = PosUser(1, "Ana", "Novak", "", null, null, "11111111", true, true, true, "A1")
/**
 * Payment names are printed as they stand: the payment block expects rows labelled Gotovina and
 * Kartica, in the order of the order's payments list.
 */
internal val cash = PosPaymentMethod(1, "Gotovina", "CASH", 1, true, true)
internal val card = PosPaymentMethod(2, "Kartica", "CARD", 2, true, false)
/**
 * The percentages carry two decimals, yet the VAT table and line rows print them as 22% and 9.5%,
 * so the printed label drops trailing zeros.
 */
internal val standardRate = PosTaxRate(1, "Osnovna", BigDecimal("22.00"), "STANDARD")
internal val reducedRate = PosTaxRate(2, "Nizja", BigDecimal("9.50"), "REDUCED")
internal val exemptRate = PosTaxRate(3, "Oprosceno", BigDecimal("0.00"), "EXEMPT")
internal const val ZOI = "a1b2c3d4e5f60718293a4b5c6d7e8f90"
/**
 * The seller is VAT registered, so no non-VAT notice is printed while this snapshot is used. Its
 * city opens the place-and-time line, e.g. "Ljubljana, " followed by the close time.
 */
internal val seller = ReceiptSellerSnapshot(
    "Trgovina Test d.o.o.", "Glavna 1", "Ljubljana", "1000", "12345678", "B",
    storeName = "Trgovina Center", isVatRegistered = true
)

/**
 * Line id and item id take the same value, and the price is parsed as a BigDecimal so its scale is
 * kept. For example, line(1, "Kava", "1.50", standardRate, 2) is 3.00 gross.
 */
internal fun line(id: Long, name: String, price: String, rate: PosTaxRate, quantity: Int) = OrderLineDraft(
    id,
    PosItem(id, name, "kos", BigDecimal(price), null, 1, rate, null, true, "GOODS", false, false, null, 0, null, null, null, null, null),
    quantity
)

/** Bill BP1-BL1-7: 2 x 1.50 at 22 % and 4.20 at 9.5 % = 7.20, paid 5.00 cash (10.00 received) and 2.20 card. */
internal fun sampleOrder(lines: List<OrderLineDraft> = listOf(line(1, "Kava", "1.50", standardRate, 2), line(2, "Sendvic", "4.20", reducedRate, 1))) = ClosedOrder(
    id = 7,
    billNumber = 7,
    cashier = cashier,
    businessPremiseIdSnapshot = "BP1",
    electronicDeviceIdSnapshot = "BL1",
    paymentMethod = cash,
    payments = listOf(OrderPayment(cash, BigDecimal("5.00")), OrderPayment(card, BigDecimal("2.20"))),
    lines = lines,
    totals = OrderMath.totals(OrderDraft(cashier, lines)),
    closedAt = Instant.parse("2026-12-16T20:15:30Z"),
    sellerSnapshot = seller,
    receivedCashAmount = BigDecimal("10.00"),
    changeAmount = BigDecimal("5.00"),
    uniqueInvoiceId = "6f1e0c9a-1111-4222-8333-944445555666",
    protectiveId = ZOI,
    customerSnapshot = ReceiptCustomerSnapshot("Podjetje Kupec d.o.o.", "Kupec", "Trzaska 2", "2000", "Maribor", "87654321", "SI87654321")
)

/** The storno of [sampleOrder] as bill 8: quantities, totals and payments negated. */
internal fun sampleStorno(): ClosedOrder {
    // The storno starts from a copy of the bill, so seller, customer, EOR and close time stay as
    // on bill 7 while the fields set below change.
    val original = sampleOrder()
    // Negated quantities give totals of -7.20 once recomputed below, which is the figure the
    // storno assertions expect.
    val lines = original.lines.map { it.copy(quantity = -it.quantity) }
    // Received cash and change are set to null, and the stornoOf fields point back to bill 7 on
    // BP1 and BL1, which the receipt prints as "STORNO: BP1-BL1-7".
    return original.copy(
        id = 8, billNumber = 8, lines = lines, totals = OrderMath.totals(OrderDraft(cashier, lines)),
        payments = original.payments.map { it.copy(amount = it.amount.negate()) },
        receivedCashAmount = null, changeAmount = null,
        isStorno = true, stornoOfOrderId = 7, stornoOfBillNumber = 7,
        stornoOfBusinessPremiseIdSnapshot = "BP1", stornoOfElectronicDeviceIdSnapshot = "BL1",
        stornoOfClosedAt = original.closedAt
    )
}

/**
 * Only the width differs between the profiles built in these tests.
 */
internal fun profile(width: Int) = PrinterProfile("Test", PrinterConnectionType.PREVIEW, "preview://receipt", width)

/** A two-column row as the receipt prints it: [left] flush left, [right] flush right at [width]. */
internal fun row(left: String, right: String, width: Int) = left.padEnd(width - right.length) + right

/**
 * Each test renders, splits the output into lines and finds a block by its heading line. It then
 * compares the following lines by position, so an extra or moved line inside a block fails the
 * test.
 */
class ReceiptRendererTest {
    /**
     * One renderer serves every test; render takes an order and a profile, and optionally settings
     * and copy info.
     */
    private val renderer = ReceiptRenderer()
    /**
     * Expected times are formatted in the JVM's default zone, so the assertions match only if the
     * renderer prints local time in that same zone. For example, a close at 20:15:30 UTC shows as
     * 21:15:30 in a UTC+1 zone.
     */
    private val time = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

    @Test
    fun rendersRegularStornoAndNumberedCopyAtNarrowAndWideWidths() {
        // The copy time is later than closedAt, so the copy line shows which of the two instants
        // the renderer used.
        val copyTime = Instant.parse("2026-12-17T08:00:00Z")
        // The 48-column layout spells the total label with EUR; at both widths every other
        // expected row must hold.
        for ((width, totalLabel) in listOf(32 to "Za placilo", 48 to "Za placilo EUR")) {
            // ReceiptCopyInfo(2, copyTime) numbers the copy, which yields "KOPIJA RACUNA st. 2"
            // and the print time in the two lines right under the bill number.
            val regular = renderer.render(sampleOrder(), profile(width), null, ReceiptCopyInfo(2, copyTime)).lines()
            // The receipt opens with a dash rule exactly as wide as the profile.
            assertEquals("-".repeat(width), regular.first())
            assertTrue("St. racuna: BP1-BL1-7" in regular)
            assertEquals(listOf("KOPIJA RACUNA st. 2", "Izpis kopije: ${time.format(copyTime)}"), regular.subList(regular.indexOf("St. racuna: BP1-BL1-7") + 1, regular.indexOf("St. racuna: BP1-BL1-7") + 3))
            assertTrue("Ljubljana, ${time.format(sampleOrder().closedAt)}" in regular)
            val customer = regular.indexOf("Kupec:")
            // The five lines after the customer heading are the second name field, street,
            // postcode with city, tax number and VAT id. The name passed first is not among them.
            assertEquals(listOf("Kupec", "Trzaska 2", "2000 Maribor", "Davcna kupca: 87654321", "ID za DDV: SI87654321"), regular.subList(customer + 1, customer + 6))
            // At 32 columns this is "Za placilo" padded to 26 characters plus "7.20 €", where 7.20
            // is 3.00 + 4.20.
            assertTrue(row(totalLabel, "7.20 €", width) in regular)
            val payments = regular.indexOf("Nacin placila:")
            // Change is 5.00 because 10.00 cash was received against the 5.00 cash share of the
            // payments.
            assertEquals(
                listOf(row("Gotovina", "5.00 €", width), row("Kartica", "2.20 €", width), row("Prejeta gotovina", "10.00 €", width), row("Vracilo", "5.00 €", width)),
                regular.subList(payments + 1, payments + 5)
            )
            assertTrue("EOR: 6f1e0c9a-1111-4222-8333-944445555666" in regular)

            // No copy info is passed, so no KOPIJA line may appear. The storno gets its own number
            // 8 and names the reversed bill as BP1-BL1-7.
            val storno = renderer.render(sampleStorno(), profile(width), null, null).lines()
            assertTrue("St. racuna: BP1-BL1-8" in storno)
            assertTrue("STORNO: BP1-BL1-7" in storno)
            assertFalse(storno.any { it.startsWith("KOPIJA") })
            // Totals and payments keep their sign, so the minus sits directly before the digits in
            // the flush-right column.
            assertTrue(row(totalLabel, "-7.20 €", width) in storno)
            assertTrue(row("Gotovina", "-5.00 €", width) in storno)
        }
    }

    @Test
    fun vatTableHasOneRowPerRateAndOneZeroRowWithItsSpecification() {
        // Adds a 10.00 book at the exempt rate to the two sample lines, so the table needs rows
        // for 22%, 9.5% and 0%.
        val order = sampleOrder(sampleOrder().lines + line(3, "Knjiga", "10.00", exemptRate, 1))
        val wide = renderer.render(order, profile(48)).lines()
        // Blocks are located by this exact header, so any change in column spacing makes the
        // comparison below fail.
        val table = wide.indexOf("Stopnja   Osnova      DDV                 Skupaj")
        // At 22%, 3.00 gross gives base 3.00 / 1.22 = 2.459, printed as 2.46, and VAT 0.54, so
        // base plus VAT is 3.00. At 9.5%, 4.20 gives 3.84 and 0.36. The exempt 10.00 has VAT 0.00
        // and is repeated under the 0% specification with its rate name.
        assertEquals(
            listOf(
                "-".repeat(48),
                "22%       2.46        0.54                  3.00",
                "9.5%      3.84        0.36                  4.20",
                "0%        10.00       0.00                 10.00",
                "-".repeat(48),
                "Specifikacija 0% davkov:",
                row("Oprosceno", "10.00 €", 48)
            ),
            wide.subList(table + 1, table + 8)
        )
        // Line rows show the receipt label of the rate: 22%, 9.5% and OPR for the exempt book.
        assertTrue(wide.any { it.startsWith("2    kos 1.50     0%   22%   ") })
        // The book's line shows quantity 1 and price 10.00 before its rate label.
        assertTrue(wide.any { it.startsWith("1    kos 10.00    0%   OPR   ") })
        // At 32 columns the same 0% row uses narrower columns, with the total still flush right.
        val narrow = renderer.render(order, profile(32)).lines()
        assertTrue("0%      10.00   0.00       10.00" in narrow)
        // A storno keeps its negative 0% row and specification.
        val storno = renderer.render(order.copy(lines = order.lines.map { it.copy(quantity = -it.quantity) }), profile(48)).lines()
        // In a storno the base and total turn negative, while the VAT still prints as 0.00 rather
        // than -0.00.
        assertTrue("0%        -10.00      0.00                -10.00" in storno)
        assertTrue(row("Oprosceno", "-10.00 €", 48) in storno)
    }

    @Test
    fun sellerBlockComesFromTheSnapshotElseFromSettingsAndWidthFromTheOrder() {
        // These settings differ from the snapshot in name and VAT status, so each assertion
        // reveals which source the renderer took.
        val settings = settings(companyName = "Nastavitve d.o.o.", isVatRegistered = false)
        val fromSnapshot = renderer.render(sampleOrder(), profile(48), settings).lines()
        assertTrue("Trgovina Test d.o.o." in fromSnapshot)
        // With the snapshot present, the settings' non-VAT status has no effect and no "DDV ni"
        // notice is printed.
        assertFalse(fromSnapshot.any { it.startsWith("DDV ni") })

        // Without a snapshot the seller comes from settings, and the order's own width of 32 wins
        // over the profile's 48.
        val fromSettings = renderer.render(sampleOrder().copy(sellerSnapshot = null, receiptLineWidthSnapshot = 32), profile(48), settings).lines()
        assertEquals("-".repeat(32), fromSettings.first())
        assertTrue("Nastavitve d.o.o." in fromSettings)
        // The settings tax number "SI 99999999" is printed without its SI prefix and space.
        assertTrue("Davcna: 99999999" in fromSettings)
        // A seller that is not VAT registered ends the receipt with this two-line notice.
        assertEquals(listOf("DDV ni obračunan po 1. odstavku", "94. člena ZDDV-1"), fromSettings.takeLast(2))
    }
}

/**
 * Builds complete BusinessSettings with fixed test values, where only the company name and VAT
 * status can be varied. The tax number carries an "SI " prefix that the receipt does not print.
 */
internal fun settings(companyName: String = "Trgovina Test d.o.o.", isVatRegistered: Boolean = true) = BusinessSettings(
    companyName = companyName, companyAddress = null, companyCity = null, companyPostalCode = null,
    companyTaxNumber = "SI 99999999", pe1 = null, pe2 = null, isVatRegistered = isVatRegistered,
    businessPremiseId = "BP1", electronicDeviceId = "BL1", premiseType = "B", premiseStreet = null,
    premiseHouseNumber = null, premiseCommunity = null, premiseCity = null, premisePostalCode = null,
    cadastralMunicipality = null, buildingNumber = null, buildingPartNumber = null,
    softwareSupplierTaxNumber = "12345678", premiseValidFrom = null, premiseClosedAt = null,
    invoiceNumberingMode = "B", invoiceCounterStart = 0, certificatePath = null, certificatePassword = null,
    fursEnvironment = "TEST", tlsMode = "TLS_1_2", receiptPreviewBeforePrintEnabled = false,
    receiptQrEnabled = true, stornoEnabled = true, autoFiscalRetryEnabled = true,
    otherActionsButtonEnabled = false, productGridColumns = 4, productGridRows = 4,
    ftpBackupHost = null, ftpBackupPort = 21, ftpBackupUsername = null, ftpBackupPassword = null,
    ftpBackupRootPath = null, backofficeSyncEnabled = false, backofficeBaseUrl = null,
    backofficeEmail = null, backofficePassword = null, appAccessPinHash = "",
    cardTerminalEnabled = false, cardTerminalUseIntent = false, cardTerminalAppPackage = null,
    cardTerminalIpAddress = null, cardTerminalPort = 7500, cardTerminalUsername = "user",
    cardTerminalPassword = "pass", cardTerminalPoiId = null
)
