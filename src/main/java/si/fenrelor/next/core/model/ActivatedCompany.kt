/*
 * Holds a company's identity, tax, address and bank details as an immutable value, keeping bank
 * accounts as a raw JSON string.
 */
package si.fenrelor.next.core.model

data class ActivatedCompany(
    val name: String,
    val shortName: String?,
    val taxNumber: String,
    val registrationNumber: String?,
    val vatId: String?,
    val activityCode: String?,
    val activityDescription: String?,
    val bankAccountsJson: String?,
    val address: String?,
    val city: String?,
    val postalCode: String?,
    val pe1: String?,
    val pe2: String?,
    val isVatRegistered: Boolean
)
