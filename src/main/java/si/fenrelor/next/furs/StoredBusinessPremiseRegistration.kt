/*
 * Pairs the absolute path of the written request XML with its preview.
 */
package si.fenrelor.next.furs

import si.fenrelor.next.core.furs.BusinessPremiseRegistrationPreview

data class StoredBusinessPremiseRegistration(
    val filePath: String,
    val preview: BusinessPremiseRegistrationPreview,
)
