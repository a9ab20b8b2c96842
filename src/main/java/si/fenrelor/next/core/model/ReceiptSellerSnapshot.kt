/*
 * Immutable seller details: company name, tax number and numbering mode are required; the other
 * fields are nullable, the last four defaulting to null.
 */
package si.fenrelor.next.core.model

data class ReceiptSellerSnapshot(
    val companyName: String,
    val companyAddress: String?,
    val companyCity: String?,
    val companyPostalCode: String?,
    val companyTaxNumber: String,
    val invoiceNumberingMode: String,
    val storeName: String? = null,
    val isVatRegistered: Boolean? = null,
    val pe1: String? = null,
    val pe2: String? = null,
)
