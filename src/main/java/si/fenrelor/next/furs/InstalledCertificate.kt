/*
 * Holds the absolute path of the installed certificate file together with its parsed details.
 */
package si.fenrelor.next.furs

import si.fenrelor.next.core.furs.FursCertificateInfo

data class InstalledCertificate(
    val installedPath: String,
    val info: FursCertificateInfo,
)
