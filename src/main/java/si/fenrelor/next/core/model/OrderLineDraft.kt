package si.fenrelor.next.core.model

import java.math.BigDecimal

/**
 * customPrice is read only for custom-price or variable-quantity items. A zero discountPercent
 * falls back to the order discount.
 */
data class OrderLineDraft(
    val lineId: Long,
    val item: PosItem,
    val quantity: Int,
    val customPrice: BigDecimal = BigDecimal.ZERO,
    val discountPercent: BigDecimal = BigDecimal.ZERO,
    val note: String? = null,
)
