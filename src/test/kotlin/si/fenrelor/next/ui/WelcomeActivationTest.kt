package si.fenrelor.next.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenrelor.next.R
import si.fenrelor.next.stubs.BackofficeStandIn

@RunWith(RobolectricTestRunner::class)
class WelcomeActivationTest {

    @Test
    fun codeOfAnotherCompanyIsRefusedAndActivationStaysRequired() = BackofficeStandIn().start().use {
        val activity = launchMainActivity()
        // Uses the default tax number together with the code that the offline step below pairs
        // with tax number 44556675.
        activity.activate(taxNumber = "12345679", code = "W3HTNB5Y")

        val state = activity.welcomeViewModel.activation.value
        assertTrue(state.required)
        assertEquals("Aktivacijska koda ni veljavna za to podjetje.", activity.textOf(R.id.activationError))
        assertEquals("", runBlocking { activity.appContainer.repository.getBusinessSettings() }.companyTaxNumber)
    }

    @Test
    fun deviceDeactivatedInTheOfficeIsLockedEvenOfflineAndKeepsItsCompany() {
        val standIn = BackofficeStandIn()
        standIn.start().use {
            val first = launchMainActivity()
            first.activate()
            // The deactivation is requested with the back-office password that the first
            // activation stored, so `!!` needs that activation to have saved it. The restart below
            // must then report the deactivation.
            standIn.deactivate(runBlocking { first.appContainer.repository.getBusinessSettings() }.backofficePassword!!)

            val restarted = launchMainActivity()
            idleUntil { !restarted.welcomeViewModel.activation.value.checking }
            assertTrue(restarted.welcomeViewModel.activation.value.required)
            assertEquals("Naprava je deaktivirana v pisarni.", restarted.textOf(R.id.activationError))
        }

        // Offline, the remembered deactivation still asks for activation, and only the same company may activate.
        val offline = launchMainActivity()
        idleUntil { !offline.welcomeViewModel.activation.value.checking }
        assertTrue(offline.welcomeViewModel.activation.value.required)
        offline.activate(taxNumber = "44556675", code = "W3HTNB5Y")
        assertEquals("Na napravi so podatki drugega podjetja. Aktivacija je ustavljena.", offline.textOf(R.id.activationError))
    }
}
