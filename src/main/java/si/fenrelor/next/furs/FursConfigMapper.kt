/*
 * Converts stored business settings into a FursConfig. The environment and TLS mode strings go
 * through enum valueOf, which must match a constant name exactly. Any other value, such as a blank
 * string or different casing, falls back to TEST and TLS_1_2. Only the premise ID is trimmed.
 */
package si.fenrelor.next.furs

import si.fenrelor.next.core.furs.FursConfig
import si.fenrelor.next.core.furs.FursEnvironment
import si.fenrelor.next.core.furs.TlsMode
import si.fenrelor.next.core.model.BusinessSettings

fun BusinessSettings.toFursConfig(): FursConfig {
    val environment = runCatching { FursEnvironment.valueOf(fursEnvironment) }
        .getOrDefault(FursEnvironment.TEST)
    val tls = runCatching { TlsMode.valueOf(tlsMode) }
        .getOrDefault(TlsMode.TLS_1_2)

    return FursConfig(
        taxNumber = companyTaxNumber,
        businessPremiseId = businessPremiseId.trim(),
        electronicDeviceId = electronicDeviceId,
        softwareSupplierTaxNumber = softwareSupplierTaxNumber,
        certificatePath = certificatePath,
        certificatePassword = certificatePassword,
        environment = environment,
        tlsMode = tls,
        invoiceNumberingMode = invoiceNumberingMode,
    )
}
