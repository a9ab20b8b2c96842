/*
 * Fiscalization outcome: status, nullable invoice and protective identifiers, a message, and an
 * optional error code.
 */
package si.fenrelor.next.core.furs

data class FiscalizationResult(
    val status: FiscalizationStatus,
    val uniqueInvoiceId: String?,
    val protectiveId: String?,
    val protectiveIdCode: String?,
    val message: String,
    val errorCode: String? = null
)
