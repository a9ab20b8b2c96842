/*
 * Formats BigDecimal amounts as euro currency text in Slovenian locale, always with exactly two
 * decimals.
 */
package si.fenrelor.next.ui

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

private val eurFormatter: NumberFormat =
    NumberFormat.getCurrencyInstance(Locale("sl", "SI")).apply {
        maximumFractionDigits = 2
        minimumFractionDigits = 2
    }

fun BigDecimal.toEuroLabel(): String = eurFormatter.format(this)
