/*
 * Immutable payment-method record with a sort position and flags for active and cash.
 */
package si.fenrelor.next.core.model

data class PosPaymentMethod(
    val id: Long,
    val name: String,
    val code: String,
    val sortOrder: Int,
    val isActive: Boolean,
    val isCash: Boolean
)
