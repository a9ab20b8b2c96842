package si.fenrelor.next.core.database.entity

/**
 * Quantity is a whole number, while custom price and discount percent are text.
 */
data class OrderItemEntity(
    val id: Long = 0,
    val orderId: Long,
    val itemId: Long,
    val quantity: Int,
    val customPrice: String,
    val discountPercent: String,
    val note: String?,
)
