package si.fenrelor.next.core.database.entity

/**
 * The amount is text, and the payment refers to its order only through orderId.
 */
data class PaymentEntity(
    val id: Long = 0,
    val orderId: Long,
    val paymentType: String,
    val amount: String,
)
