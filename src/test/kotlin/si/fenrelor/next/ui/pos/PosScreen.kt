package si.fenrelor.next.ui.pos

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.R
import si.fenrelor.next.ui.MainActivity
import si.fenrelor.next.ui.appContainer
import si.fenrelor.next.ui.login
import si.fenrelor.next.ui.navHost
import si.fenrelor.next.ui.screen

/**
 * The app started on MainActivity, a cashier logged in on the login screen, and the POS screen's views,
 * on a counter tablet's screen.
 */
@Config(qualifiers = "w800dp-h1280dp")
abstract class PosScreen {
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val container get() = activity.appContainer
    protected val repository get() = container.repository
    protected val navController get() = activity.navHost.navController
    protected val pos: PosFragment get() = activity.screen as PosFragment

    @Before
    fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The container seeds the database in the background: cashiers, payment methods, catalogue,
        // then the business settings row.
        waitUntil { runBlocking { container.database.posDao().getBusinessSettings() } != null }
    }

    @After
    fun stopApp() {
        controller.pause().stop().destroy()
    }

    /** Runs the main looper (with its clock) until [condition] holds; background work gets real time. */
    protected fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting; last message: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(10)
        }
    }

    protected fun idle() = waitUntil { true }

    /** Logs in on the login screen: picks the cashier at [userIndex] and types [pin] on the keypad. */
    protected fun login(userIndex: Int = 0, pin: String = "1") = activity.login(userIndex, pin)

    protected fun <T : View> view(id: Int): T = activity.findViewById(id)

    protected fun text(id: Int): String = view<TextView>(id).text.toString()

    /** The item view at [position] of a laid-out list. */
    protected fun row(list: RecyclerView, position: Int): View {
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Texts of the views with [textId] in each row of [list], in order. */
    protected fun rowTexts(list: RecyclerView, textId: Int): List<String> =
        (0 until (list.adapter?.itemCount ?: 0)).map { row(list, it).findViewById<TextView>(textId).text.toString() }

    protected fun product(name: String): View {
        val grid = view<RecyclerView>(R.id.productGrid)
        val position = rowTexts(grid, R.id.productName).indexOf(name)
        check(position >= 0) { "No product $name" }
        return row(grid, position)
    }

    protected fun category(name: String): View {
        val list = view<RecyclerView>(R.id.categoryList)
        return row(list, rowTexts(list, R.id.categoryName).indexOf(name))
    }

    /** Opens the order panel (the cart lines) when it is closed. */
    protected fun cartLines(): RecyclerView {
        if (view<View>(R.id.orderLinesContainer).visibility != View.VISIBLE) {
            view<View>(R.id.orderSummaryCard).performClick()
            idle()
        }
        return view(R.id.cartList)
    }

    protected fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    protected fun AlertDialog.clickButton(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /** The first view of [type] under [root] whose text is [label]. */
    protected fun <T : TextView> find(root: View, type: Class<T>, label: String): T? {
        if (type.isInstance(root) && (root as TextView).text.toString() == label) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, label)?.let { return it }
        return null
    }

    protected fun set(dialog: Dialog, id: Int, value: String) {
        dialog.findViewById<TextView>(id).text = value
        idle()
    }
}
