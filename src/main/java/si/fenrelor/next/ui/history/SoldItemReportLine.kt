/*
 * Holds one sold item's name, unit, whole-number quantity and decimal amount.
 */
package si.fenrelor.next.ui.history

import java.math.BigDecimal

data class SoldItemReportLine(
    val name: String,
    val unit: String,
    val quantity: Int,
    val amount: BigDecimal
)
