package si.fenrelor.next.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import androidx.recyclerview.widget.RecyclerView
import si.fenrelor.next.R
import si.fenrelor.next.stubs.BackofficeStandIn
import si.fenrelor.next.ui.login.BackofficeConnectionViewModel
import si.fenrelor.next.ui.welcome.WelcomeViewModel

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshInstallAsksForActivationAndSchedulesPeriodicWorkers() {
        val activity = launchMainActivity()
        val welcome = ViewModelProvider(activity.screen)[WelcomeViewModel::class.java]
        // The welcome screen is read only once its activation state has stopped checking.
        idleUntil { !welcome.activation.value.checking }

        assertEquals("Aktivacija naprave", activity.textOf(R.id.welcomeTitle))
        // Before activation the activation panel is shown and the PIN keypad is hidden.
        assertTrue(activity.screen.requireView().findViewById<View>(R.id.activationPanel).isShown)
        assertFalse(activity.screen.requireView().findViewById<View>(R.id.keypad).isShown)
        val workManager = WorkManager.getInstance(activity)
        // Each periodic worker must be enqueued exactly once under its unique name, since single
        // fails on none or on duplicates.
        for (name in listOf("fiscal-sync-periodic", "backoffice-sync-periodic")) {
            assertEquals(name, WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test
    fun activationWithBackofficeCodeThenAppPinUnlock() = BackofficeStandIn().start().use {
        val activity = launchMainActivity()
        activity.activate()
        assertEquals("Prijava v sistem", activity.textOf(R.id.welcomeTitle))
        // Activation stored the company's tax number in settings.
        assertEquals("12345679", runBlocking { activity.appContainer.repository.getBusinessSettings() }.companyTaxNumber)

        activity.typePin("9999")
        activity.click(R.id.continueButton)
        // A wrong app PIN shows an error and keeps the welcome screen as the destination.
        idleUntil { activity.textOf(R.id.errorText).isNotEmpty() }
        assertEquals("Napačen PIN aplikacije.", activity.textOf(R.id.errorText))
        assertEquals(R.id.welcomeFragment, activity.navHost.navController.currentDestination?.id)

        // The accepted PIN moves on to the login screen.
        activity.typePin("1234")
        activity.click(R.id.continueButton)
        idleUntil { activity.navHost.navController.currentDestination?.id == R.id.loginFragment }
    }

    @Test
    fun connectionCardShowsDemoNotConfiguredConnectedAndUnavailable() {
        val activity = launchMainActivity()
        // The view model is taken from the activity, and each refresh call asks it to reload the
        // card's state.
        val connection = ViewModelProvider(activity)[BackofficeConnectionViewModel::class.java]
        // A refresh still running is not restarted, so ask again until the card shows the state.
        fun showsAfterRefresh(text: String) = idleUntil {
            connection.refresh()
            activity.textOf(R.id.connectionStatusText) == "Pisarna: $text"
        }
        // On a fresh install the register runs in demo, where the office is switched off.
        showsAfterRefresh("izklopljena v demo okolju")

        val dao = activity.appContainer.database.posDao()
        // The settings row is awaited before it is copied, since it exists only after the app's
        // start work has run.
        idleUntil { runBlocking { dao.getBusinessSettings() } != null }
        // Switching to PRODUCTION without office settings makes the card report the office as not
        // set up.
        runBlocking { dao.insertBusinessSettings(dao.getBusinessSettings()!!.copy(fursEnvironment = "PRODUCTION")) }
        showsAfterRefresh("ni nastavljena")

        BackofficeStandIn().start().use {
            activity.activate()
            showsAfterRefresh("povezana")
        }
        showsAfterRefresh("ni povezave")
        assertTrue(activity.textOf(R.id.connectionDetailText).startsWith("Strežnik: backoffice.example"))
    }

    @Test
    fun cashierChosenAndLoggedInWithPinOpensPosForThatCashier() = BackofficeStandIn().start().use {
        val activity = launchMainActivity()
        activity.activateAndUnlock()
        // Cashier U002 is read from the repository so its id can be compared with the navigation
        // argument.
        val cashier = runBlocking { activity.appContainer.repository.observeUsers().first() }.single { it.code == "U002" }

        // The cashier button is waited on until enabled before the dialog is opened.
        idleUntil { activity.screen.requireView().findViewById<View>(R.id.selectCashierButton).isEnabled }
        activity.click(R.id.selectCashierButton)
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.cashierList)
        // RecyclerView creates its child rows only during layout, so the dialog's list is measured
        // and laid out at 800 by 800 pixels by hand before a row can be found and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 800)
        list.children.single { it.findViewById<TextView>(R.id.userName).text == "Ime2 Priimek2" }.performClick()
        idleUntil { activity.textOf(R.id.selectedCashierName) == "Ime2 Priimek2" }

        // PIN 1111 is rejected with the cashier error, while 12345 below is accepted.
        activity.typePin("1111")
        activity.click(R.id.loginButton)
        idleUntil { activity.textOf(R.id.errorText) == "Napačen PIN blagajnika." }

        activity.typePin("12345")
        activity.click(R.id.loginButton)
        val navController = activity.navHost.navController
        idleUntil { navController.currentDestination?.id == R.id.posFragment }
        // The POS screen receives the chosen cashier's id as its userId argument.
        assertEquals(cashier.id, navController.currentBackStackEntry?.arguments?.getLong("userId"))
    }

    @Test
    fun deviceInfoListsDeviceCompanyAndBackofficeRows() {
        val activity = launchMainActivity()
        activity.click(R.id.deviceInfoButton)
        assertEquals(R.id.deviceInfoFragment, activity.navHost.navController.currentDestination?.id)

        val content = activity.screen.requireView().findViewById<LinearLayout>(R.id.infoContent)
        // Each info row is a LinearLayout whose first two children are the label and value
        // TextViews, and rows maps each label to its value.
        fun rows() = content.children.filterIsInstance<LinearLayout>()
            .associate { row -> (row.getChildAt(0) as TextView).text.toString() to (row.getChildAt(1) as TextView).text.toString() }
        // The premise row shows a dash until its value is filled in, so the test waits for it to
        // change.
        idleUntil { rows()["Poslovni prostor"] != "-" }
        val rows = rows()
        assertEquals(android.os.Build.MODEL, rows["Model"])
        // The demo setup gives premise DEMOBP and register POS1, and the office connection appears
        // as switched off.
        assertEquals("DEMOBP", rows["Poslovni prostor"])
        assertEquals("POS1", rows["Oznaka blagajne"])
        assertEquals("backoffice.example", rows["Strežnik"])
        assertEquals("Izklopljena v demo okolju", rows["Povezava"])
    }
}
