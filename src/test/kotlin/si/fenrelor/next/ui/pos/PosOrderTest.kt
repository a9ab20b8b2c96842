/*
 * Drives the POS screen of the running app through Robolectric to check building an order: the
 * product grid per category, adding, editing, refunding and removing cart lines, picking
 * customers, and the Admin and History buttons. Each test inherits from PosScreen a freshly
 * started MainActivity with its seeded database, logs in, and works the views and dialogs. Because
 * lists, the stored draft and lookups update in the background, every result is awaited with
 * waitUntil rather than read at once. The open order is stored as a draft keyed by the cashier's
 * id from the fragment's "userId" argument, and several tests read that draft back.
 */
package si.fenrelor.next.ui.pos

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.R
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.stubs.CompanyLookupStandIn
import si.fenrelor.next.ui.toEuroLabel

@RunWith(RobolectricTestRunner::class)
class PosOrderTest : PosScreen() {
    /**
     * Builds expected labels through the same toEuroLabel formatting the screen uses, so
     * assertions don't depend on how the locale writes euros.
     */
    private fun euro(value: String) = BigDecimal(value).toEuroLabel()

    @Test
    fun `categories show their products in a grid of the saved columns and rows`() {
        runBlocking {
            // Passes every current setting back unchanged except 4 and 2, which this test shows to
            // be the grid's columns and rows.
            val s = repository.getBusinessSettings()
            repository.saveOtherSettings(
                s.receiptPreviewBeforePrintEnabled, s.receiptQrEnabled, s.stornoEnabled, s.autoFiscalRetryEnabled,
                s.otherActionsButtonEnabled, 4, 2, s.backofficeSyncEnabled, s.backofficeBaseUrl.orEmpty(),
                s.backofficeEmail.orEmpty(), s.backofficePassword.orEmpty(), null,
            )
        }
        // The settings are saved before login, so the POS screen is opened with the new grid size.
        login()
        val grid = view<RecyclerView>(R.id.productGrid)
        // The seeded catalogue has these two categories; the first one is selected on opening,
        // which is why its drinks show.
        assertEquals(listOf("Pijaca", "Hrana"), rowTexts(view(R.id.categoryList), R.id.categoryName))
        assertEquals(listOf("Coca Cola", "Sprite"), rowTexts(grid, R.id.productName))

        category("Hrana").performClick()
        // The grid is refilled in the background after a category tap, so its rows are awaited.
        waitUntil { rowTexts(grid, R.id.productName) == listOf("Snickers", "Mars") }
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        // Two rows fill the grid's height, less 8dp of spacing per row.
        val spacing = 8.dpToPx()
        // Example: an inner height of 500 px with 16 px of spacing gives (500 - 2 × 16) / 2 = 234
        // px per row.
        assertEquals((grid.height - grid.paddingTop - grid.paddingBottom - 2 * spacing) / 2, row(grid, 0).layoutParams.height)
    }

    @Test
    fun `products are added by tap, through the quantity and price dialog, and by long press with a discount`() {
        runBlocking {
            // Adds "Sir", sold by "kg"; unlike Coca Cola, tapping it opens a dialog that asks for
            // quantity and price.
            repository.saveItem(
                null, "Sir", "kg", BigDecimal("9.00"), null, 1, 2, true, "BLAGO", true, true, null, 3,
                null, null, null, null, null, null,
            )
        }
        login()
        product("Coca Cola").performClick()
        product("Sir").performClick()
        idle()
        // Quantity 3 at the typed price "1,5" (decimal comma) gives the 4.50 line checked below.
        val weighed = latestDialog() as AlertDialog
        set(weighed, R.id.quantityInput, "3")
        set(weighed, R.id.priceInput, "1,5")
        weighed.clickButton(BUTTON_POSITIVE)

        product("Sprite").performLongClick()
        idle()
        // A non-numeric discount must be refused with a toast, and nothing is added.
        val refused = latestDialog() as AlertDialog
        set(refused, R.id.discountInput, "pet")
        refused.clickButton(BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.invalid_add_item_options), ShadowToast.getTextOfLatestToast())

        product("Sprite").performLongClick()
        idle()
        val discounted = latestDialog() as AlertDialog
        set(discounted, R.id.quantityInput, "2")
        set(discounted, R.id.priceInput, "2,50")
        set(discounted, R.id.discountInput, "10")
        discounted.clickButton(BUTTON_POSITIVE)

        // cartLines opens the order panel first when it is closed, so the rows exist to be read.
        val lines = cartLines()
        waitUntil { lines.adapter?.itemCount == 3 }
        assertEquals(listOf("Coca Cola", "Sir", "Sprite"), rowTexts(lines, R.id.itemName))
        assertEquals(listOf("1", "3", "2"), rowTexts(lines, R.id.itemQuantity))
        // Lines without a discount show an empty discount field.
        assertEquals(listOf("", "", "10"), rowTexts(lines, R.id.itemDiscount))
        // The typed price is charged: 2 x 2.50 less 10 %.
        assertEquals(listOf(euro("2.00"), euro("4.50"), euro("4.50")), rowTexts(lines, R.id.itemAmount))
        // The subtotal is before the discount: 2.00 + 4.50 + 5.00.
        assertEquals(euro("11.50"), text(R.id.subtotalValue))
        // The discount is 10 % of Sprite's 5.00, and the total is 11.50 less 0.50.
        assertEquals(euro("0.50"), text(R.id.discountValue))
        assertEquals(euro("11.00"), text(R.id.totalValue))
    }

    @Test
    fun `a line is edited, refunded and removed, and the order cleared`() {
        login()
        product("Coca Cola").performClick()
        product("Sprite").performClick()
        val lines = cartLines()
        waitUntil { lines.adapter?.itemCount == 2 }

        // Tapping a cart line opens its edit dialog.
        row(lines, 0).performClick()
        idle()
        val edit = latestDialog() as AlertDialog
        // Plus raises the Coca Cola line from 1 to 2.
        edit.findViewById<View>(R.id.quantityPlusButton)!!.performClick()
        // The price is typed on the dialog's keypad, with its decimal comma.
        edit.findViewById<EditText>(R.id.priceInput)!!.apply { requestFocus(); text.clear() }
        // The keys type "2,5", so the line is 2 × 2.50 = 5.00 less 50 % = 2.50, as asserted below.
        listOf(R.id.key2, R.id.keyDecimal, R.id.key5).forEach { edit.findViewById<View>(it)!!.performClick() }
        set(edit, R.id.discountInput, "50")
        set(edit, R.id.noteInput, " brez ledu ")
        edit.clickButton(BUTTON_POSITIVE)
        // The cart list takes a new list after a diff in the background.
        waitUntil { rowTexts(lines, R.id.itemQuantity) == listOf("2", "1") }
        assertEquals(euro("2.50"), rowTexts(lines, R.id.itemAmount)[0])
        val cashierId = pos.requireArguments().getLong("userId")
        // The note was typed with spaces around it and must be stored trimmed in the first draft
        // line.
        waitUntil { runBlocking { repository.loadDraft(cashierId).firstOrNull()?.note } == "brez ledu" }

        // A zero quantity is refused and the dialog stays open.
        row(lines, 1).performClick()
        idle()
        val zero = latestDialog() as AlertDialog
        set(zero, R.id.quantityInput, "0")
        zero.clickButton(BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.invalid_line_values), ShadowToast.getTextOfLatestToast())
        assertTrue(zero.isShowing)
        set(zero, R.id.quantityInput, "1")
        zero.findViewById<View>(R.id.refundButton)!!.performClick()
        zero.clickButton(BUTTON_POSITIVE)
        waitUntil { rowTexts(lines, R.id.itemQuantity) == listOf("2", "-1") }
        // 2.50 for the edited Coca Cola line plus -2.00 for the refunded Sprite line.
        assertEquals(euro("0.50"), text(R.id.totalValue))

        // The remove button sits inside the row itself, so no dialog is involved.
        row(lines, 1).findViewById<View>(R.id.removeButton).performClick()
        waitUntil { lines.adapter?.itemCount == 1 }
        assertEquals(listOf("Coca Cola"), rowTexts(lines, R.id.itemName))

        view<View>(R.id.clearDraftButton).performClick()
        idle()
        assertEquals(euro("0.00"), text(R.id.totalValue))
        // With an empty order the cash button is disabled.
        assertFalse(view<View>(R.id.cashButton).isEnabled)
        waitUntil { runBlocking { repository.loadDraft(cashierId).isEmpty() } }
    }

    @Test
    fun `the open order survives leaving the screen and logging in again`() {
        login()
        product("Coca Cola").performClick()
        product("Sprite").performClick()
        idle()
        // Both lines must be in the stored draft before the screen is left, otherwise the check
        // after logging in again would race the save.
        waitUntil { runBlocking { repository.loadDraft(pos.requireArguments().getLong("userId")).size } == 2 }

        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { navController.currentDestination?.id == R.id.loginFragment }
        login()
        // 2.00 + 2.00, restored from the draft after logging in again.
        waitUntil { text(R.id.totalValue) == euro("4.00") }
        val lines = cartLines()
        waitUntil { lines.adapter?.itemCount == 2 }
        assertEquals(listOf("Coca Cola", "Sprite"), rowTexts(lines, R.id.itemName))
    }

    /**
     * Opens other actions, then add customer, and picks entry which of the kind list: in these
     * tests 0 leads to the tax-number keypad and 1 to a further list.
     */
    private fun pickCustomerKind(which: Int) {
        view<View>(R.id.otherActionsButton).performClick()
        idle()
        latestDialog().findViewById<View>(R.id.addCustomerButton).performClick()
        idle()
        (latestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        idle()
    }

    /**
     * Clears the keypad with its "Počisti" button, presses a digit button per character, and
     * confirms; the keypad is returned so the caller can check whether it stayed open.
     */
    private fun searchTaxNumber(digits: String): AlertDialog {
        val keypad = latestDialog() as AlertDialog
        val root = keypad.window!!.decorView
        find(root, MaterialButton::class.java, "Počisti")!!.performClick()
        digits.forEach { find(root, MaterialButton::class.java, it.toString())!!.performClick() }
        keypad.clickButton(BUTTON_POSITIVE)
        return keypad
    }

    @Test
    fun `company customers are found locally or by the lookup, invalid numbers refused, and private customers added`() {
        runBlocking {
            // A company already known locally, found later without the lookup.
            repository.saveCustomer(
                PosCustomer(0, "KAVARNA LIPA d.o.o.", "Glavni trg 1", null, "Maribor", "44556675", null, null, null),
            )
        }
        CompanyLookupStandIn().start().use {
            login()
            product("Coca Cola").performClick()

            pickCustomerKind(0)
            val keypad = searchTaxNumber("12345678")
            assertTrue(keypad.isShowing)
            // A refused number keeps the keypad open and puts an error on the view showing the
            // number.
            assertNotNull(find(keypad.window!!.decorView, android.widget.TextView::class.java, "12345678")!!.error)

            searchTaxNumber("44556675")
            val local = latestDialog() as AlertDialog
            // The customer dialog appears after the search, so it is awaited until it differs from
            // the keypad.
            waitUntil { local != keypad }
            local.clickButton(BUTTON_POSITIVE)
            // The chosen customer is appended to the order summary text after "Kupec: ".
            waitUntil { text(R.id.summaryItemCount).endsWith("Kupec: KAVARNA LIPA d.o.o.") }

            pickCustomerKind(0)
            searchTaxNumber("12345679")
            waitUntil { (latestDialog() as AlertDialog).getButton(BUTTON_POSITIVE)?.text == "Potrdi kupca" }
            assertTrue(latestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.contains("TRR: SI56 0201 1000 0123 456"))
            (latestDialog() as AlertDialog).clickButton(BUTTON_POSITIVE)
            waitUntil { text(R.id.summaryItemCount).endsWith("Kupec: PRIMER TRGOVINA, trgovina na drobno, d.o.o.") }
        }

        // Kind 1 opens a further list whose first entry leads to the private-customer form.
        pickCustomerKind(1)
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        val individual = latestDialog() as AlertDialog
        val name = individual.window!!.decorView.let { root -> findEdit(root, "Ime in priimek") }
        name.setText("Janez Novak")
        individual.clickButton(BUTTON_POSITIVE)
        waitUntil { text(R.id.summaryItemCount).endsWith("Kupec: Janez Novak") }
        val saved = runBlocking { repository.getCustomers() }.map { it.name to it.customerType }
        // Both the looked-up company and the private customer must end up stored, with types
        // COMPANY and INDIVIDUAL.
        assertTrue(saved.containsAll(listOf("PRIMER TRGOVINA, trgovina na drobno, d.o.o." to "COMPANY", "Janez Novak" to "INDIVIDUAL")))
    }

    /**
     * Searches depth-first for an EditText with hint; a subtree without a match throws,
     * runCatching swallows that so the next child is tried, and the return inside runCatching
     * leaves the function at the first match.
     */
    private fun findEdit(root: View, hint: String): EditText {
        if (root is EditText && root.hint == hint) return root
        if (root is android.view.ViewGroup) {
            for (i in 0 until root.childCount) runCatching { return findEdit(root.getChildAt(i), hint) }
        }
        // Reached when neither root nor any child matched, which also signals failure to the
        // caller's runCatching.
        error("No field $hint")
    }

    @Test
    fun `the Admin and History buttons open their screens, Admin only for admins`() {
        // The cashier at index 1 with PIN "12345" is not an admin, so the Admin button is hidden.
        login(userIndex = 1, pin = "12345")
        assertEquals(View.GONE, view<View>(R.id.adminButton).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { navController.currentDestination?.id == R.id.loginFragment }

        login()
        view<View>(R.id.adminButton).performClick()
        waitUntil { navController.currentDestination?.id == R.id.adminFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        // Back recreates the POS screen, so its view must exist again before the History button is
        // found.
        waitUntil { navController.currentDestination?.id == R.id.posFragment && pos.view != null }
        view<View>(R.id.historyButton).performClick()
        waitUntil { navController.currentDestination?.id == R.id.historyFragment }
    }
}
