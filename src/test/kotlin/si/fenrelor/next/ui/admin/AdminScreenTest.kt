/*
 * Drives the Admin screen of the running app under Robolectric on a large screen, the way a user
 * would. Each test opens a form through an add or row button, fills the dialog, presses its
 * positive button and then polls the repository until the change shows up. The @Before step waits
 * for the seeded admin and the business settings, logs in through the POS and opens Admin, so
 * every test starts on the filled lists. Row lookups force the RecyclerViews to lay out their
 * rows. waitFor alternates a short main-looper advance with real sleeps, so Room and the list
 * differs can finish on their own threads.
 */
package si.fenrelor.next.ui.admin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.ui.MainActivity
import si.fenrelor.next.ui.appContainer
import si.fenrelor.next.ui.click
import si.fenrelor.next.ui.idleUntil
import si.fenrelor.next.ui.launchMainActivity
import si.fenrelor.next.ui.login
import si.fenrelor.next.ui.navHost
import si.fenrelor.next.ui.pos.PosFragment
import si.fenrelor.next.ui.screen
import si.fenrelor.next.ui.typePin

/**
 * The Admin screen, reached from the POS screen of the logged-in seeded admin. Every action goes through the screen's own
 * buttons and dialogs; results are read back from the database and from the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class AdminScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var navHost: NavHostFragment
    /**
     * Read from the application's container on every access, so it is the same repository the
     * screen writes through.
     */
    private val repository: PosRepository
        get() = (RuntimeEnvironment.getApplication() as CashRegisterApplication).appContainer.repository
    /**
     * The view of whichever fragment is the current navigation destination. It changes after
     * openAdmin or popBackStack, so it is looked up on every use instead of being stored.
     */
    private val screen: View
        get() = navHost.childFragmentManager.primaryNavigationFragment!!.requireView()

    /**
     * Users and settings are seeded in the background after launch. Login waits until the admin
     * user and the settings row exist; otherwise the cashier list or the settings could still be
     * empty.
     */
    @Before
    fun openAdminFromThePos() {
        activity = launchMainActivity()
        navHost = activity.navHost
        waitFor { runBlocking { repository.observeAllUsers().first() }.firstOrNull { it.isAdmin } }
        waitFor { runBlocking { activity.appContainer.database.posDao().getBusinessSettings() } }
        // Logs in as the first cashier with the helper's default PIN, which ends on the POS grid
        // where the admin button is.
        activity.login()
        openAdmin()
        // The catalogue lists are filled from the database.
        waitFor { rowOrNull(R.id.paymentMethodList, "Gotovina") }
    }

    @Test
    fun usersAreCreatedEditedAndDeletedKeepingTheLastAdminAndRefusingABadTaxNumber() {
        click(R.id.addUserButton)
        val form = latestDialog()
        form.type(R.id.firstNameInput, "Ana")
        form.type(R.id.lastNameInput, "Kos")
        form.type(R.id.pinInput, "2468")
        form.type(R.id.taxNumberInput, "12345678")
        form.press(AlertDialog.BUTTON_POSITIVE)
        // The dialog is still showing and the field carries an error, so for 12345678 the positive
        // button saved nothing and closed nothing.
        assertTrue(form.isShowing)
        assertNotNull(form.findViewById<EditText>(R.id.taxNumberInput)!!.error)
        form.type(R.id.taxNumberInput, "12345679")
        form.press(AlertDialog.BUTTON_POSITIVE)
        // The insert finishes on a background thread, so waitFor keeps taking the first emission
        // of the users flow until Ana appears.
        val created = waitFor { users().firstOrNull { it.firstName == "Ana" } }
        assertEquals("12345679", created.taxIdentificationNumber)

        // Rows are titled with first and last name, so the edit button is found through the title
        // Ana Kos.
        rowButton(R.id.userList, "Ana Kos", R.id.editButton).performClick()
        idle()
        val edit = latestDialog()
        // The edit form opens prefilled from the stored user.
        assertEquals("Kos", edit.text(R.id.lastNameInput))
        edit.type(R.id.lastNameInput, "Zajc")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { rowOrNull(R.id.userList, "Ana Zajc") }

        // Deleting goes through a confirmation dialog, and only its positive button removes the
        // user.
        rowButton(R.id.userList, "Ana Zajc", R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { users().none { it.firstName == "Ana" } }

        // The seeded admin is the only admin: deleting it is refused and it stays.
        val admin = users().single { it.isAdmin }
        // This follows the same delete path as for Ana, but the refusal shows only as a toast. So
        // the test waits for that text and then checks that the admin's row is still there.
        rowButton(R.id.userList, admin.displayName, R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Zadnjega administratorja ni dovoljeno izbrisati." }
        assertTrue(users().any { it.id == admin.id })
    }

    /**
     * The customer form has no field ids, so customerField finds each EditText by its hint. The
     * hint strings here must match the form's exactly.
     */
    @Test
    fun customersAreCreatedEditedAndDeleted() {
        click(R.id.addCustomerButton)
        val form = latestDialog()
        form.customerField("Ime / naziv *").setText("Mlin d.o.o.")
        form.customerField("Kraj").setText("Kranj")
        form.customerField("Davcna stevilka").setText("12345679")
        form.press(AlertDialog.BUTTON_POSITIVE)
        // The values are read back from the repository, not from the screen, so these checks do
        // not depend on how the row text is formatted.
        val created = waitFor { customers().firstOrNull { it.name == "Mlin d.o.o." } }
        assertEquals("Kranj", created.city)
        assertEquals("12345679", created.taxNumber)

        rowButton(R.id.customerList, "Mlin d.o.o.", R.id.editButton).performClick()
        idle()
        val edit = latestDialog()
        // The edit form opens prefilled with the stored city.
        assertEquals("Kranj", edit.customerField("Kraj").text.toString())
        edit.customerField("Kraj").setText("Jesenice")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        // The customer is matched by the id captured at creation, so another row with the same
        // name cannot satisfy the wait.
        waitUntil { customers().single { it.id == created.id }.city == "Jesenice" }

        rowButton(R.id.customerList, "Mlin d.o.o.", R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { customers().none { it.id == created.id } }
    }

    /**
     * The colour is not typed. The pick button opens a second dialog, and only confirming that
     * picker copies its hex value into the form's colour field.
     */
    @Test
    fun categoriesTakeTheirColourFromThePickerAndAreEditedAndDeletedUnlessItemsUseThem() {
        click(R.id.addCategoryButton)
        val form = latestDialog()
        form.type(R.id.nameInput, "Sladice")
        form.type(R.id.sortOrderInput, "5")
        form.findViewById<View>(R.id.pickColorButton)!!.performClick()
        idle()
        // latestDialog now returns the picker. The category form is still open underneath it and
        // is still reached through form.
        val picker = latestDialog()
        // The fifth swatch of the picker is FDD835.
        picker.findViewById<GridLayout>(R.id.presetGrid)!!.getChildAt(4).performClick()
        // Tapping a swatch fills the picker's hex field at once, before the picker is confirmed.
        assertEquals("FDD835", picker.text(R.id.hexInput))
        picker.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("FDD835", form.text(R.id.colorInput))
        form.press(AlertDialog.BUTTON_POSITIVE)
        val created = waitFor { categories().firstOrNull { it.name == "Sladice" } }
        assertEquals("FDD835", created.colorHex)
        // The sort order typed as the text 5 is stored as the integer 5.
        assertEquals(5, created.sortOrder)

        rowButton(R.id.categoryList, "Sladice", R.id.editButton).performClick()
        idle()
        val edit = latestDialog()
        edit.type(R.id.nameInput, "Torte")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { rowOrNull(R.id.categoryList, "Torte") }

        // A category that items use stays.
        val used = items().first().categoryId
        // used is the category of the first stored item, so the seeded data must hold at least one
        // item or first throws.
        val usedName = categories().single { it.id == used }.name
        rowButton(R.id.categoryList, usedName, R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Blagovne skupine z vezanimi izdelki ni dovoljeno izbrisati." }
        assertTrue(categories().any { it.id == used })

        // The renamed category has no items, so it can be deleted. The wait matches it by the id
        // captured at creation.
        rowButton(R.id.categoryList, "Torte", R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { categories().none { it.id == created.id } }
    }

    /**
     * Every add, edit and delete of a tax rate opens a password prompt first. The test expects
     * 9999 to pass and 1111 to be refused, and a delete still needs its own confirmation after the
     * password.
     */
    @Test
    fun taxRatesNeedTheAdminPasswordAndFixedOnesCannotBeChanged() {
        // A wrong password opens nothing.
        click(R.id.addTaxRateButton)
        latestDialog().enterPassword("1111")
        // A refused password ends in a toast and opens no form.
        assertEquals("Geslo ni pravilno.", ShadowToast.getTextOfLatestToast())

        // Delete the 5 % preset, then add it back from the preset list.
        taxRateRowButton("5,00 Posebna", R.id.deleteButton).performClick()
        idle()
        // Two dialogs come one after the other: the password prompt, and then the delete
        // confirmation that latestDialog returns once the password is accepted.
        latestDialog().enterPassword("9999")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { taxRates().none { it.taxTreatmentType == "SPECIAL" } }

        click(R.id.addTaxRateButton)
        latestDialog().enterPassword("9999")
        val add = latestDialog()
        // Preset position 2 fills the rate field with 5.00, with a decimal point, while the row
        // titles show rates with a decimal comma.
        add.findViewById<Spinner>(R.id.presetSpinner)!!.setSelection(2)
        idle()
        assertEquals("5.00", add.text(R.id.rateInput))
        add.press(AlertDialog.BUTTON_POSITIVE)
        // Saving that preset brings back a rate with treatment SPECIAL, the one deleted above.
        waitUntil { taxRates().any { it.taxTreatmentType == "SPECIAL" } }

        // Edit the 9.5 % rate into the 5 % one after that one is gone again.
        val reducedId = taxRates().single { it.taxTreatmentType == "REDUCED" }.id
        taxRateRowButton("5,00 Posebna", R.id.deleteButton).performClick()
        idle()
        latestDialog().enterPassword("9999")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { taxRates().none { it.taxTreatmentType == "SPECIAL" } }
        // Row titles join the rate, written with a comma, and the rate's name. Here the 9,50 row
        // is edited, and preset 2 gives it the SPECIAL treatment.
        taxRateRowButton("9,50 Nizja", R.id.editButton).performClick()
        idle()
        latestDialog().enterPassword("9999")
        val edit = latestDialog()
        edit.findViewById<Spinner>(R.id.presetSpinner)!!.setSelection(2)
        idle()
        edit.press(AlertDialog.BUTTON_POSITIVE)
        // The wait matches the REDUCED row's id captured earlier, so it proves this very row
        // changed its treatment and no new row was added.
        waitUntil { taxRates().single { it.id == reducedId }.taxTreatmentType == "SPECIAL" }

        // Fixed treatments offer no edit or delete, and clicking them asks for nothing.
        val fixedDelete = taxRateRowButton("0,00 Oprosceno", R.id.deleteButton)
        // The fixed row still shows its buttons, but delete is disabled. The test clicks both
        // buttons to show that no prompt opens.
        assertFalse(fixedDelete.isEnabled)
        // The latest dialog is compared by identity with the one shown before the clicks, which
        // proves neither click opened a new dialog.
        val dialogBefore = ShadowDialog.getLatestDialog()
        fixedDelete.performClick()
        taxRateRowButton("0,00 Oprosceno", R.id.editButton).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === dialogBefore)
        assertTrue(taxRates().any { it.taxTreatmentType == "EXEMPT" })
    }

    @Test
    fun paymentMethodsAreCreatedEditedAndDeleted() {
        click(R.id.addPaymentMethodButton)
        val form = latestDialog()
        form.type(R.id.nameInput, "Nakazilo")
        form.type(R.id.codeInput, "TRANSFER")
        form.type(R.id.sortOrderInput, "9")
        form.press(AlertDialog.BUTTON_POSITIVE)
        val created = waitFor { paymentMethods().firstOrNull { it.code == "TRANSFER" } }
        assertEquals(9, created.sortOrder)
        // A new method is active and not cash unless the form sets otherwise, and this form
        // touches neither setting.
        assertTrue(created.isActive)
        assertFalse(created.isCash)

        rowButton(R.id.paymentMethodList, "Nakazilo", R.id.editButton).performClick()
        idle()
        val edit = latestDialog()
        edit.type(R.id.nameInput, "Bancno nakazilo")
        // Clicking the check box toggles it, so this relies on the edit form starting checked from
        // the stored active value.
        edit.findViewById<View>(R.id.activeCheck)!!.performClick()
        edit.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { paymentMethods().single { it.id == created.id }.let { it.name == "Bancno nakazilo" && !it.isActive } }

        rowButton(R.id.paymentMethodList, "Bancno nakazilo", R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { paymentMethods().none { it.id == created.id } }
    }

    /**
     * The image and the barcode come from activities the form starts for a result, and
     * answerStartedActivity answers each of them with a prepared Intent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images from a Uri are decoded by native graphics alone
    fun itemsTakeAPickedImageAndAScannedBarcodeAndAreEditedAndDeleted() {
        val category = categories().first()
        click(R.id.addItemButton)
        val form = latestDialog()
        form.type(R.id.nameInput, "Limonada")
        form.type(R.id.unitInput, "kos")
        form.type(R.id.priceInput, "2,40")
        // Spinner position 0 is expected to be the first category in the repository's list; the
        // later check against category.id relies on this.
        form.findViewById<Spinner>(R.id.categorySpinner)!!.setSelection(0)
        // A 4 by 4 pixel PNG in the cache directory gives the image picker a real file to return.
        val image = File(activity.cacheDir, "limonada.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        form.findViewById<View>(R.id.selectImageButton)!!.performClick()
        // The picker's answer carries the file Uri as its data.
        answerStartedActivity(Intent().setData(Uri.fromFile(image)))
        form.findViewById<View>(R.id.scanBarcodeButton)!!.performClick()
        // The scanner's answer carries the code in the SCAN_RESULT extra, and the form copies it
        // into the barcode field.
        answerStartedActivity(Intent().putExtra("SCAN_RESULT", "3830001234567"))
        assertEquals("3830001234567", form.text(R.id.barcodeInput))
        form.press(AlertDialog.BUTTON_POSITIVE)
        val created = waitFor { items().firstOrNull { it.name == "Limonada" } }
        // compareTo ignores scale, so the price typed as 2,40 matches whether it is stored as 2.40
        // or as 2.4; equals would fail on 2.4.
        assertEquals(0, created.price.compareTo("2.40".toBigDecimal()))
        assertEquals(category.id, created.categoryId)
        // The item stores the Uri string of the picked file as its image path.
        assertEquals(Uri.fromFile(image).toString(), created.imagePath)
        assertEquals("3830001234567", created.barcode)
        // The row names the item's category.
        waitFor { rowOrNull(R.id.itemList, "Limonada") }
        // The subtitle only has to contain the category name; it may hold other text as well.
        assertTrue(rowOrNull(R.id.itemList, "Limonada")!!.findViewById<TextView>(R.id.subtitle).text.contains(category.name))

        rowButton(R.id.itemList, "Limonada", R.id.editButton).performClick()
        idle()
        val edit = latestDialog()
        assertEquals("3830001234567", edit.text(R.id.barcodeInput))
        edit.type(R.id.nameInput, "Limonada domaca")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { items().single { it.id == created.id }.name == "Limonada domaca" }
        // The POS grid (its first category, the item's) shows the saved item with its picture.
        navHost.navController.popBackStack()
        waitUntil { productNames().contains("Limonada domaca") }
        val tile = screen.findViewById<ViewGroup>(R.id.productGrid).children.single { it.findViewById<TextView>(R.id.productName).text == "Limonada domaca" }
        // A non-null drawable shows that the tile loaded the picture from the stored Uri, which
        // needs the native graphics mode set on this test.
        assertNotNull(tile.findViewById<ImageView>(R.id.productImage).drawable)
        // Returns from the POS to Admin so that the delete below runs on the Admin lists again.
        openAdmin()

        rowButton(R.id.itemList, "Limonada domaca", R.id.deleteButton).performClick()
        idle()
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { items().none { it.id == created.id } }
    }

    /**
     * The price abc cannot be parsed, so saving ends in a toast and no item named Brez cene
     * reaches the repository.
     */
    @Test
    fun anItemWithoutAValidPriceIsNotSaved() {
        click(R.id.addItemButton)
        val form = latestDialog()
        form.type(R.id.nameInput, "Brez cene")
        form.type(R.id.unitInput, "kos")
        form.type(R.id.priceInput, "abc")
        form.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Neveljavni podatki za izdelek." }
        assertNull(items().firstOrNull { it.name == "Brez cene" })
    }

    /**
     * Each reader blocks until its flow emits its first value and returns that snapshot of the
     * current rows.
     */
    private fun users() = runBlocking { repository.observeAllUsers().first() }
    private fun customers() = runBlocking { repository.observeCustomers().first() }
    private fun categories() = runBlocking { repository.observeCategories().first() }
    private fun taxRates() = runBlocking { repository.observeTaxRates().first() }
    private fun paymentMethods() = runBlocking { repository.observeAllPaymentMethods().first() }
    private fun items() = runBlocking { repository.observeAllItems().first() }

    /**
     * Clicks the POS admin button and waits until AdminFragment is the primary navigation
     * fragment. screen points to the Admin view after that.
     */
    private fun openAdmin() {
        click(R.id.adminButton)
        waitFor { navHost.childFragmentManager.primaryNavigationFragment as? AdminFragment }
    }

    /**
     * The names of the product tiles currently bound in the POS grid, read from each tile's
     * productName view.
     */
    private fun productNames() = screen.findViewById<ViewGroup>(R.id.productGrid).children
        .map { it.findViewById<TextView>(R.id.productName).text.toString() }.toList()

    /**
     * Advances the main looper's clock by 20 ms and runs the tasks that fall due, including ones
     * posted with a short delay.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Adapts a boolean check to waitFor: takeIf turns false into null, so the wait goes on until
     * the check is true.
     */
    private fun waitUntil(condition: () -> Boolean) {
        waitFor { condition().takeIf { it } }
    }

    /** Lets the main looper, Room's executors and the list differs run until [value] gives a result. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // The limit is 15 seconds of wall time. Each round idles the looper, tests the value, then
        // sleeps 20 ms so the background threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * Clicks a view on the current screen, then idles so the work the click posted runs before the
     * next step.
     */
    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The most recently shown dialog. Each new form, picker or prompt replaces the previous one
     * here.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun AlertDialog.text(id: Int) = findViewById<EditText>(id)!!.text.toString()

    /**
     * Presses a dialog button, then idles so the work of its handler runs.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /** The customer form is built in code: its fields are told apart by their hints. */
    private fun AlertDialog.customerField(hint: String): EditText =
        window!!.decorView.allViews().filterIsInstance<EditText>().single { it.hint == hint }

    /**
     * All views under this one, in depth-first order: the view itself first, then each child's
     * subtree in turn.
     */
    private fun View.allViews(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.allViews() } ?: emptySequence())

    /**
     * The password prompt has exactly one EditText; single throws if the dialog has none or
     * several.
     */
    private fun AlertDialog.enterPassword(password: String) {
        window!!.decorView.allViews().filterIsInstance<EditText>().single().setText(password)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Returns the first current row of the list whose title view reads exactly title, or null.
     * Before matching, a RecyclerView is measured with an unspecified size and laid out at that
     * height, so rows beyond the visible area are bound as children too.
     */
    private fun rowOrNull(listId: Int, title: String): View? {
        val list = screen.findViewById<ViewGroup>(listId)
        (list as? RecyclerView)?.let { it.measure(0, 0); it.layout(0, 0, 1080, it.measuredHeight) }
        return list.children.firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == title }
    }

    /**
     * Waits up to waitFor's limit for the row, then returns the row's button with the given id.
     */
    private fun rowButton(listId: Int, title: String, buttonId: Int): View =
        waitFor { rowOrNull(listId, title) }.findViewById(buttonId)

    private fun taxRateRowButton(title: String, buttonId: Int) = rowButton(R.id.taxRateList, title, buttonId)

    /**
     * Idles first so the launch requested by the preceding click is recorded. It then answers that
     * launch with RESULT_OK and result, and idles again so the screen handles the answer.
     */
    private fun answerStartedActivity(result: Intent) {
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }
}
