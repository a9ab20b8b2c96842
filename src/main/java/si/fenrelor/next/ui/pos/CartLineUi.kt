/*
 * Immutable display state for one cart row. CartAdapter compares instances with equals to decide
 * when a row is rebound.
 */
package si.fenrelor.next.ui.pos

import java.math.BigDecimal

data class CartLineUi(
    val id: Long,
    val title: String,
    val quantity: Int,
    val quantityLabel: String,
    val currentPrice: BigDecimal,
    val detailLabel: String?,
    val currentDiscountPercent: BigDecimal,
    val currentNote: String?,
    val lineTotal: BigDecimal
)
