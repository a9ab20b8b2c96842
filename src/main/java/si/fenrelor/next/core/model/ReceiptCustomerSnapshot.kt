/*
 * Immutable customer details for a receipt: only name is non-null, and only shortName has a
 * default of null.
 */
package si.fenrelor.next.core.model

data class ReceiptCustomerSnapshot(
    val name: String,
    val shortName: String? = null,
    val address: String?,
    val postalCode: String?,
    val city: String?,
    val taxNumber: String?,
    val vatId: String?
)
