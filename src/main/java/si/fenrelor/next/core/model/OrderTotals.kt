/*
 * Holds an order's subtotal, discount, tax and total, as returned by OrderMath.totals.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal

data class OrderTotals(
    val subtotal: BigDecimal,
    val discountAmount: BigDecimal,
    val taxAmount: BigDecimal,
    val total: BigDecimal,
)
