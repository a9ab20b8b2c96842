package si.fenrelor.next.ui.pos

import android.content.res.Resources
import java.math.BigDecimal
import java.math.RoundingMode

internal fun String.toBigDecimalOrNullSafe(): BigDecimal? {
    if (isBlank()) return null
    return try {
        // Accepts a decimal comma, so "12,5" parses as 12.5.
        replace(',', '.').toBigDecimal()
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Rounds HALF_UP to cents: 1.005 becomes 1.01.
 */
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

internal fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
