/*
 * Records one business premise submission: the sent payload, its signed token, raw and decoded
 * responses, and nullable error details.
 */
package si.fenrelor.next.core.furs

data class BusinessPremiseSubmissionResult(
    val success: Boolean,
    val messageId: String,
    val requestPayload: String,
    val signedToken: String,
    val responseBody: String,
    val decodedResponsePayload: String,
    val errorCode: String?,
    val errorMessage: String?
)
