package si.fenrelor.next.ui.pos

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import si.fenrelor.next.core.model.PosPaymentMethod

internal fun PosPaymentMethod.isTerminalMethod(): Boolean {
    val normalizedCode  = code.trim().uppercase(Locale.ROOT)
    val normalizedName  = name.trim().uppercase(Locale.ROOT)
    // The code must equal CARD exactly, while KART may appear anywhere in the code or name; e.g. a
    // name of " kartica " matches.
    return normalizedCode == "CARD" ||
            normalizedCode.contains("KART") ||
            normalizedName.contains("KART") ||
            normalizedName.contains("CARD")
}

internal fun BigDecimal.coerceIn(min: BigDecimal, max: BigDecimal): BigDecimal = when {
    this < min -> min
    this > max -> max
    else -> this
}

/**
 * Rounds half-up to cents, so 2.345 becomes 2.35.
 */
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)
