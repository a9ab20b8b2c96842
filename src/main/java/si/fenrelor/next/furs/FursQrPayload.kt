package si.fenrelor.next.furs

import java.math.BigInteger
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builder for the fiscal QR payload.
 *
 * * The payload consists of a concatenation of the 39-digit decimal
 *   representation of the hexadecimal ZOI
 * * The issuer's tax number (8 digits)
 * * The issue timestamp formatted as `yyMMddHHmmss` (12 digits)
 * * A single check digit (the sum of all digits modulo 10).
 */
object FursQrPayload {

    /**
     * A fixed zone keeps the timestamp independent of the device time zone.
     */
    private val issueTimeFormatter = DateTimeFormatter.ofPattern("yyMMddHHmmss")
        .withZone(ZoneId.of("Europe/Ljubljana"))

    private val ZOI_REGEX = Regex("[0-9A-F]{32}")

    /**
     * Build the QR payload for a finalized invoice.
     *
     * Returns null when the ZOI or the tax number is malformed or the
     * resulting payload does not have the expected length.
     */
    fun build(zoiHex: String?, issuerTaxNumber: String?, issuedAt: Instant): String? {
        // Lowercase input is accepted; exactly 32 hex digits must remain.
        val normalizedZoi = zoiHex
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.matches(ZOI_REGEX) }
            ?: return null

        // Non-digits are stripped, so "SI12345678" becomes "12345678".
        val sanitizedTax = issuerTaxNumber
            ?.filter { it in '0'..'9' }
            ?.takeIf { it.length == TAX_NUMBER_LENGTH }
            ?: return null

        // 32 hex digits reach at most 2^128 - 1, which has 39 decimal digits; left-padding keeps
        // the width fixed.
        val zoiDecimal = BigInteger(normalizedZoi, 16).toString().padStart(ZOI_DECIMAL_LENGTH, '0')
        val timestamp = issueTimeFormatter.format(issuedAt)
        val rawPayload = buildString {
            append(zoiDecimal)
            append(sanitizedTax)
            append(timestamp)
        }

        if (rawPayload.length != PAYLOAD_WITHOUT_CHECK_LENGTH) {
            return null
        }

        // For example, a digit sum of 247 gives check digit 7.
        val checkDigit = rawPayload.sumOf { it.digitToInt() } % 10

        return rawPayload + checkDigit
    }

    private const val TAX_NUMBER_LENGTH = 8
    private const val ZOI_DECIMAL_LENGTH = 39
    /**
     * 39 + 8 + 12 = 59 digits; the check digit makes 60.
     */
    private const val PAYLOAD_WITHOUT_CHECK_LENGTH = ZOI_DECIMAL_LENGTH + TAX_NUMBER_LENGTH + 12
}
