package si.fenrelor.next.ui.admin

import java.math.BigDecimal
import java.security.MessageDigest

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PrinterSettings

/**
 * Trims and accepts a comma separator, so " 7,5 " parses to 7.5. Blank or unparsable input gives
 * null.
 */
internal fun String.toBigDecimalOrNullSafe(): BigDecimal? = trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

internal fun isValidMark(value: String): Boolean {
    val clean = value.trim()
    // After trimming, the value must be 1 to 20 ASCII letters or digits. For example, " AB12 "
    // passes and "AB-12" fails.
    return clean.matches(Regex("^[0-9A-Za-z]{1,20}$"))
}

// The first 54 constructor parameters are given explicitly; the remaining ones keep their defaults
internal fun defaultBusinessSettings(): BusinessSettings = BusinessSettings(
    "Demo podjetje d.o.o.",
    "Glavna cesta 1",
    "Ljubljana",
    "1000",
    "",
    null,
    null,
    true,
    "DEMOBP",
    "POS1",
    "STALNI",
    "Glavna cesta",
    "1",
    "Ljubljana",
    "Ljubljana",
    "1000",
    null,
    null,
    null,
    "",
    null,
    null,
    null,
    "B",
    0,
    null,
    null,
    "TEST",
    "TLS_1_2",
    true,
    true,
    true,
    true,
    true,
    3,
    3,
    "fiscal.example",
    6021,
    null,
    null,
    "/",
    false,
    "https://office.example/api",
    null,
    null,
    hashPin("1234"),
    false,
    false,
    null,
    null,
    7500,
    "user",
    "pass",
    null
)

internal fun defaultPrinterSettings(): PrinterSettings = PrinterSettings("PREVIEW", "Predogled", null, 9100, 32, false)

/**
 * SHA-256 of the PIN's UTF-8 bytes, written as 64 lowercase hex characters.
 */
private fun hashPin(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
