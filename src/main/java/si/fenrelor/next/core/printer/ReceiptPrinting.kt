/*
 * Money formatting helpers that round to cents, plus a builder that wraps UTF-8 content in an
 * ESC/POS QR command sequence.
 */
package si.fenrelor.next.core.printer

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds half up to two decimals, so 2.345 becomes 2.35 and 2 becomes 2.00.
 */
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

internal fun BigDecimal.moneyValue(): String = scaleMoney().toPlainString()

/**
 * Appends a space and the euro sign, so 5 gives "5.00 €".
 */
internal fun BigDecimal.moneyLabel(): String = "${moneyValue()} \u20ac"

fun buildEscPosQrCommands(content: String, moduleSize: Int = 5): ByteArray {
    val dataBytes = content.toByteArray(Charsets.UTF_8)
    require(dataBytes.isNotEmpty()) { "QR content must not be empty." }
    require(dataBytes.size <= 65532) { "QR content is too long for ESC/POS." }

    // Out-of-range sizes are clamped, so 0 becomes 1 and 20 becomes 16.
    val safeModuleSize = moduleSize.coerceIn(1, 16).toByte()
    // Counts the data plus the three bytes that follow pH. For example, 300 bytes give 303, stored
    // low byte first as pL 47 and pH 1, and the 65532 cap keeps this within two bytes.
    val storeLength = dataBytes.size + 3
    val pL = (storeLength and 0xFF).toByte()
    val pH = ((storeLength shr 8) and 0xFF).toByte()

    // Center alignment, QR model, module size, error correction, store data, then print the symbol.
    return byteArrayOf(
        0x1B, 0x61, 0x01,
        0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
        0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, safeModuleSize,
        0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31,
        0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30
    ) + dataBytes + byteArrayOf(
        0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A, 0x0A
    )
}
