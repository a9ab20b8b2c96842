package si.fenrelor.next.core.model

import java.math.BigDecimal

/**
 * customPrice is the price typed for the line; a zero one means the item's own price, except for
 * custom-price or variable-quantity items. A zero discountPercent falls back to the order discount.
 */
data class OrderLineDraft(
    val lineId: Long,
    val item: PosItem,
    val quantity: Int,
    val customPrice: BigDecimal = BigDecimal.ZERO,
    val discountPercent: BigDecimal = BigDecimal.ZERO,
    val note: String? = null,
)
