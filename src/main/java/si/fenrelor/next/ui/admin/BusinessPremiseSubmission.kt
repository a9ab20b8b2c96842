package si.fenrelor.next.ui.admin

import si.fenrelor.next.furs.SubmittedBusinessPremiseRegistration

private class BusinessPremiseSubmission(private val fragment: AdminFragment) {
    /**
     * Submits settings from the last state the collectors stored.
     */
    suspend fun submit(): SubmittedBusinessPremiseRegistration =
        fragment.appContainer.businessPremiseRegistrar.submit(fragment.currentState.settings)
}
