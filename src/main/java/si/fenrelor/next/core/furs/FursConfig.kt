/*
 * Settings passed to fiscalization: tax, premise and device identifiers, an optional certificate
 * path and password, the target environment, the TLS mode and the invoice numbering mode.
 */
package si.fenrelor.next.core.furs

data class FursConfig(
    val taxNumber: String,
    val businessPremiseId: String,
    val electronicDeviceId: String,
    val softwareSupplierTaxNumber: String,
    val certificatePath: String?,
    val certificatePassword: String?,
    val environment: FursEnvironment,
    val tlsMode: TlsMode,
    val invoiceNumberingMode: String
)
