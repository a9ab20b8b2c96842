/*
 * One VAT row per tax rate, with its taxable, tax and total amounts.
 */
package si.fenrelor.next.ui.history

import java.math.BigDecimal

data class TrafficVatLine(
    val taxRate: BigDecimal,
    val taxableAmount: BigDecimal,
    val taxAmount: BigDecimal,
    val totalAmount: BigDecimal
)
