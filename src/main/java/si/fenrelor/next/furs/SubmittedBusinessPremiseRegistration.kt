/*
 * Holds, for one submitted business premise registration, the paths of its XML, request JSON,
 * response JSON and decoded response files, plus its preview and submission result.
 */
package si.fenrelor.next.furs

import si.fenrelor.next.core.furs.BusinessPremiseRegistrationPreview
import si.fenrelor.next.core.furs.BusinessPremiseSubmissionResult

data class SubmittedBusinessPremiseRegistration(
    val xmlFilePath: String,
    val requestJsonFilePath: String,
    val responseJsonFilePath: String,
    val decodedResponseFilePath: String,
    val preview: BusinessPremiseRegistrationPreview,
    val submission: BusinessPremiseSubmissionResult,
)
