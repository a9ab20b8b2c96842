package si.fenrelor.next.core.database.entity

/**
 * Code is required here, and isActive and isCash are separate flags.
 */
data class PaymentMethodEntity(
    val id: Long = 0,
    val name: String,
    val code: String,
    val sortOrder: Int,
    val isActive: Boolean,
    val isCash: Boolean,
)
