/*
 * Checks FursQrPayload.build, which turns a 32-character hex ZOI, a seller tax number and a close
 * time into the receipt's QR digits. It also checks buildReceiptQrContent, which takes those
 * inputs from a closed order. Any input that can't be read gives null instead of a payload.
 */
package si.fenrelor.next.printing

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import si.fenrelor.next.furs.FursQrPayload
import si.fenrelor.next.ui.receipt.buildReceiptQrContent

class FursQrPayloadTest {
    private val closedAt = Instant.parse("2026-12-16T20:15:30Z")

    @Test
    fun buildsTheQrPayloadFromZoiTaxNumberAndTimeAndRefusesAMalformedZoi() {
        // ZOI as 39 decimal digits, tax number, 261216211530 (21:15:30 in Ljubljana), digit sum 219 -> 9.
        assertEquals(
            "214933908099603316458134831733103562640" + "12345678" + "261216211530" + "9",
            FursQrPayload.build(ZOI, "12345678", closedAt)
        )
        // A ZOI one character short, one character too long, holding a non-hex character, empty,
        // or null each gives null.
        for (malformed in listOf(ZOI.dropLast(1), ZOI + "0", ZOI.replace('a', 'g'), "", null)) {
            assertNull(malformed, FursQrPayload.build(malformed, "12345678", closedAt))
        }
    }

    /**
     * In the padded case the digit sum is 12 + 36 + 16 = 64, so the check digit is 4.
     */
    @Test
    fun padsTheZoiTakesTheTaxNumberDigitsAndLjubljanaSummerTime() {
        // 0xFF -> 255 padded to 39 digits; 22:00 UTC on 30 June is 00:00 on 1 July in Ljubljana.
        assertEquals(
            "0".repeat(36) + "255" + "12345678" + "260701000000" + "4",
            FursQrPayload.build("000000000000000000000000000000FF", "SI 12345678", Instant.parse("2026-06-30T22:00:00Z"))
        )
        // The tax number must have exactly eight digits: "SI 12345678" is accepted above, but
        // seven or nine digits, or null, give null.
        assertNull(FursQrPayload.build(ZOI, "1234567", closedAt))
        assertNull(FursQrPayload.build(ZOI, "SI123456789", closedAt))
        assertNull(FursQrPayload.build(ZOI, null, closedAt))
    }

    @Test
    fun receiptQrTakesTheProtectiveIdThenTheCodeAndTheSellerTaxNumber() {
        // protectiveId is used first, and protectiveIdCode when protectiveId is blank. A null
        // protectiveId on the sample order, or a missing seller snapshot, gives no QR.
        val order = sampleOrder()
        assertEquals(FursQrPayload.build(ZOI, "12345678", order.closedAt), buildReceiptQrContent(order))
        val code = "ffffffffffffffffffffffffffffffff"
        assertEquals(
            FursQrPayload.build(code, "12345678", order.closedAt),
            buildReceiptQrContent(order.copy(protectiveId = " ", protectiveIdCode = code))
        )
        assertNull(buildReceiptQrContent(order.copy(protectiveId = null)))
        assertNull(buildReceiptQrContent(order.copy(sellerSnapshot = null)))
    }
}
