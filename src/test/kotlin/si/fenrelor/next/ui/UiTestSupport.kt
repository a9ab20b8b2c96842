package si.fenrelor.next.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import si.fenrelor.next.R
import si.fenrelor.next.ui.pos.PosFragment

/** Runs the main looper until [condition] holds; background work (Room, HTTP) gets real time. */
internal fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

internal fun launchMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

internal val MainActivity.navHost: NavHostFragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

/** The fragment of the current destination. */
internal val MainActivity.screen: Fragment
    get() = navHost.childFragmentManager.primaryNavigationFragment!!

internal fun MainActivity.textOf(id: Int): String = screen.requireView().findViewById<TextView>(id).text.toString()

internal fun MainActivity.click(id: Int) {
    screen.requireView().findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types [pin] on the keypad of the current screen. */
internal fun MainActivity.typePin(pin: String) {
    val keys = intArrayOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
    click(R.id.clearPin)
    pin.forEach { click(keys[it - '0']) }
}

internal val MainActivity.appContainer get() = (application as si.fenrelor.next.CashRegisterApplication).appContainer

internal val MainActivity.welcomeViewModel: si.fenrelor.next.ui.welcome.WelcomeViewModel
    get() = androidx.lifecycle.ViewModelProvider(screen)[si.fenrelor.next.ui.welcome.WelcomeViewModel::class.java]

/** Activates the device on the Welcome screen with a code of the back-office stand-in's data (stubs/backoffice.json). */
internal fun MainActivity.activate(taxNumber: String = "12345679", code: String = "K7MPQ2XR") {
    val welcome = welcomeViewModel
    idleUntil { !welcome.activation.value.checking }
    screen.requireView().findViewById<android.widget.EditText>(R.id.activationTaxNumber).setText(taxNumber)
    screen.requireView().findViewById<android.widget.EditText>(R.id.activationCode).setText(code)
    click(R.id.activationButton)
    idleUntil { !welcome.activation.value.loading }
}

/** Activates, then opens the cashier login with the default app PIN. */
internal fun MainActivity.activateAndUnlock() {
    activate()
    typePin("1234")
    click(R.id.continueButton)
    idleUntil { navHost.navController.currentDestination?.id == R.id.loginFragment }
}

/** Logs the cashier at [userIndex] (the seeded admin by default) in with [pin] and waits for the POS grid. */
internal fun MainActivity.login(userIndex: Int = 0, pin: String = "1") {
    val tick = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
    if (navHost.navController.currentDestination?.id != R.id.loginFragment) navHost.navController.navigate(R.id.loginFragment)
    idleUntil { tick(); findViewById<View>(R.id.selectCashierButton)?.isEnabled == true }
    click(R.id.selectCashierButton)
    val cashiers = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.cashierList)
    idleUntil { tick(); cashiers.findViewHolderForAdapterPosition(userIndex) != null }
    cashiers.findViewHolderForAdapterPosition(userIndex)!!.itemView.performClick()
    typePin(pin)
    click(R.id.loginButton)
    idleUntil { tick(); ((screen as? PosFragment)?.view?.findViewById<RecyclerView>(R.id.productGrid)?.childCount ?: 0) > 0 }
}
