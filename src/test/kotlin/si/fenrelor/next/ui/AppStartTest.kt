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
import si.fenrelor.next.R
import si.fenrelor.next.ui.welcome.WelcomeViewModel

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshInstallAsksForActivationAndSchedulesPeriodicWorkers() {
        val activity = launchMainActivity()
        val welcome = ViewModelProvider(activity.screen)[WelcomeViewModel::class.java]
        idleUntil { !welcome.activation.value.checking }

        assertEquals("Aktivacija naprave", activity.textOf(R.id.welcomeTitle))
        assertTrue(activity.screen.requireView().findViewById<View>(R.id.activationPanel).isShown)
        assertFalse(activity.screen.requireView().findViewById<View>(R.id.keypad).isShown)
        val workManager = WorkManager.getInstance(activity)
        for (name in listOf("fiscal-sync-periodic", "backoffice-sync-periodic")) {
            assertEquals(name, WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test
    fun deviceInfoListsDeviceCompanyAndBackofficeRows() {
        val activity = launchMainActivity()
        activity.click(R.id.deviceInfoButton)
        assertEquals(R.id.deviceInfoFragment, activity.navHost.navController.currentDestination?.id)

        val content = activity.screen.requireView().findViewById<LinearLayout>(R.id.infoContent)
        fun rows() = content.children.filterIsInstance<LinearLayout>()
            .associate { row -> (row.getChildAt(0) as TextView).text.toString() to (row.getChildAt(1) as TextView).text.toString() }
        idleUntil { rows()["Poslovni prostor"] != "-" }
        val rows = rows()
        assertEquals(android.os.Build.MODEL, rows["Model"])
        assertEquals("DEMOBP", rows["Poslovni prostor"])
        assertEquals("POS1", rows["Oznaka blagajne"])
        assertEquals("backoffice.example", rows["Strežnik"])
        assertEquals("Izklopljena v demo okolju", rows["Povezava"])
    }
}
