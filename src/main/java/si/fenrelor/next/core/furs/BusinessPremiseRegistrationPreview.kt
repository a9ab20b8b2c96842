/*
 * Holds the result of prepare: the request XML, its message id, its timestamp and the certificate
 * info.
 */
package si.fenrelor.next.core.furs

import java.time.Instant

data class BusinessPremiseRegistrationPreview(
    val messageId: String,
    val generatedAt: Instant,
    val certificateInfo: FursCertificateInfo,
    val requestXml: String
)
