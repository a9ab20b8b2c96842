/*
 * Holds the private key, certificate and alias chosen from one keystore, along with their summary.
 */
package si.fenrelor.next.core.furs

import java.security.PrivateKey
import java.security.cert.X509Certificate

data class Pkcs12KeyMaterial(
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
    val alias: String,
    val info: FursCertificateInfo,
)
