/*
 * Holds one customer's identity, address, tax and contact data as an immutable value; fields from
 * shortName onward have defaults, so callers can omit them.
 */
package si.fenrelor.next.core.model

/**
 * Generated equals compares every field, JSON strings included.
 */
data class PosCustomer(
    val id: Long,
    val name: String,
    val address: String?,
    val postalCode: String?,
    val city: String?,
    val taxNumber: String?,
    val vatId: String?,
    val email: String?,
    val phone: String?,
    val shortName: String? = null,
    val registrationNumber: String? = null,
    val activityCode: String? = null,
    val activityDescription: String? = null,
    val bankAccountsJson: String? = null,
    val isVatRegistered: Boolean = false,
    val subjectType: String? = null,
    val ddvGroupRole: String? = null,
    val sourceDataJson: String? = null,
    val customerType: String = "COMPANY"
)
