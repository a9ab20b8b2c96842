/*
 * Drives the History screen under Robolectric against the application's own container and
 * database, with receipts created by checkout before the screen opens. Each test follows the same
 * sequence: it makes receipts with sell (and calls fursReady first when fiscal numbering is
 * wanted), hosts a new HistoryFragment with openHistory, then clicks rows, buttons and dialogs and
 * checks texts, toasts and printer output. Every click is followed by a short run of the main
 * looper. Results that arrive asynchronously are awaited by waitFor, which polls for up to 15
 * seconds. The printer and FURS servers are per-test fields, and stop closes both.
 */
package si.fenrelor.next.ui.history

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MaterialR
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.furs.FursBusinessPremiseRegistrar
import si.fenrelor.next.furs.FursCertificateInstaller
import si.fenrelor.next.furs.FursQrPayload
import si.fenrelor.next.stubs.BackofficeStandIn
import si.fenrelor.next.stubs.FursStandIn
import si.fenrelor.next.sync.DeviceActivationClient
import si.fenrelor.next.sync.allowHttpPatchAsOnAndroid
import si.fenrelor.next.ui.toEuroLabel
import stubs.printer.EscPosLanPrinter

/**
 * The History screen in an activity of its own, on the app's container, with receipts made through
 * PosRepository.checkout. Every action goes through the screen's own rows, buttons and dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /**
     * Assigned only by openHistory; every helper that reads views calls requireView on it, so
     * those helpers work only after openHistory has run.
     */
    private lateinit var history: HistoryFragment
    /**
     * Read through the current Robolectric application on every access, so each test sees the
     * container and database of its own application.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as CashRegisterApplication).appContainer
    private val repository get() = container.repository
    /**
     * Dates picked in the calendar and the expected dd.MM.yyyy labels are all derived from the
     * Ljubljana date, not the JVM default zone.
     */
    private val today: LocalDate get() = LocalDate.now(ZoneId.of("Europe/Ljubljana"))
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Its port goes into the saved printer settings, and printedText reads the jobs it receives.
     */
    private val printer = EscPosLanPrinter()
    /**
     * Started only by fursReady, but stop always calls stop on it.
     */
    private val furs = FursStandIn()

    /**
     * Runs before every test; if the settings row never appears, waitUntil fails with "Timed out
     * waiting" after 15 seconds.
     */
    @Before
    fun start() {
        // AppContainer seeds the demo data in the background; the business settings row comes last.
        waitUntil { runBlocking { container.database.posDao().getBusinessSettings() } != null }
    }

    @After
    fun stop() {
        printer.close()
        furs.stop()
    }

    /**
     * With no FURS settings saved, receipts take the DEMOBP-POS1 numbering, so the first sale is
     * DEMOBP-POS1-1 and the second is DEMOBP-POS1-2.
     */
    @Test
    fun listsReceiptsWithBillNumberCashierPaymentAmountFiscalStateAndSyncedDot() {
        val first = sell("Coca Cola" to 2, "Snickers" to 1)
        sell("Mars" to 1)
        // Marked before the screen opens, so the first load already shows the synced dot on this
        // row only.
        runBlocking { repository.markBackofficeSyncSuccess(first.id) }
        openHistory()

        val row = row("DEMOBP-POS1-1")
        assertEquals(first.cashierNameSnapshot, row.text(R.id.cashierName))
        assertEquals("Gotovina", row.text(R.id.paymentType))
        assertEquals(first.totals.total.toEuroLabel(), row.text(R.id.amount))
        assertEquals("Račun\nČaka na davčno potrditev", row.text(R.id.status))
        assertTrue(row.findViewById<View>(R.id.backofficeSyncedIndicator).isShown)
        assertFalse(row("DEMOBP-POS1-2").findViewById<View>(R.id.backofficeSyncedIndicator).isShown)
        // Newest first.
        assertEquals(listOf("DEMOBP-POS1-2", "DEMOBP-POS1-1"), rows().map { it.text(R.id.billNumber) })
    }

    @Test
    fun filtersByInvoiceNumberAndDateRangeAndClearsTheFilters() {
        repeat(3) { sell("Mars" to 1) }
        openHistory()
        waitUntil { rows().size == 3 }

        // Typing alone does not filter; the refresh button applies the text, and "2" leaves only
        // the second of the three receipts.
        history.requireView().findViewById<EditText>(R.id.invoiceFilterInput).setText("2")
        click(R.id.refreshButton)
        waitUntil { rows().map { it.text(R.id.billNumber) } == listOf("DEMOBP-POS1-2") }

        click(R.id.clearFiltersButton)
        waitUntil { rows().size == 3 }
        // Clearing the filters also empties the invoice input.
        assertEquals("", history.requireView().findViewById<EditText>(R.id.invoiceFilterInput).text.toString())

        // A day of this month other than today holds no receipt.
        val otherDay = if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1)
        // Setting from and to to the same day limits the list to that single day.
        click(R.id.fromDateButton)
        pickDay(otherDay)
        click(R.id.toDateButton)
        pickDay(otherDay)
        // An empty result must both remove every row and show the empty-state view.
        waitUntil { rows().isEmpty() && history.requireView().findViewById<View>(R.id.emptyState).isShown }
        assertEquals(otherDay.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), buttonText(R.id.fromDateButton))
        // Reopened, the picker stands on the chosen day.
        click(R.id.fromDateButton)
        // Confirming without picking keeps the day the picker opened on, so an unchanged label
        // proves it reopened on otherDay.
        confirmPicker()
        assertEquals(otherDay.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), buttonText(R.id.fromDateButton))

        // Setting both bounds back to today brings back all three receipts made today.
        click(R.id.fromDateButton)
        pickDay(today)
        click(R.id.toDateButton)
        pickDay(today)
        waitUntil { rows().size == 3 }
    }

    @Test
    fun previewShowsTheReceiptWithItsFursQrZoiAndEor() {
        fursReady()
        // submitOrQueue sends the receipt to FursStandIn, and the returned order carries the ZOI
        // and EOR the preview must show; once FURS settings exist, numbering runs as PP1-B1-n.
        val fiscalized = runBlocking { container.fiscalQueueProcessor.submitOrQueue(sell("Mars" to 1)) }.order
        openHistory()
        rowAction("PP1-B1-1", R.id.previewButton)

        val preview = latestDialog()
        assertTrue(preview.text(R.id.previewText).contains("Mars"))
        assertEquals(fiscalized.protectiveId, preview.text(R.id.zoiValue))
        assertEquals(fiscalized.uniqueInvoiceId, preview.text(R.id.eorValue))
        assertTrue(preview.findViewById<View>(R.id.fiscalIdentifiers)!!.isShown)
        val qr = (preview.findViewById<ImageView>(R.id.qrImage)!!.drawable as BitmapDrawable).bitmap
        // The payload is built from the protective id, the tax number saved in fursReady and the
        // closing time, and the decoded image must match it exactly.
        val expected = FursQrPayload.build(fiscalized.protectiveId, "12345679", fiscalized.closedAt)
        assertEquals(expected, decodeQr(qr))
        // The preview of a receipt has no print action.
        assertFalse(preview.getButton(AlertDialog.BUTTON_POSITIVE).isShown)
    }

    @Test
    fun printsNumberedCopiesAndCountsOnlyPrintedOnes() {
        sell("Mars" to 1)
        openHistory()
        // The preview printer shows the copy but records none.
        rowAction("DEMOBP-POS1-1", R.id.copyButton)
        // With the default printer settings the copy is only shown, and the toast says no copy was
        // recorded.
        assertTrue(latestDialog().text(R.id.previewText).contains("KOPIJA RACUNA st. 1"))
        assertEquals("Tiskalnik je nastavljen na predogled. Evidenca kopije ni bila zabelezena.", ShadowToast.getTextOfLatestToast())
        latestDialog().dismiss()

        // From here copies go over TCP to the local printer's port, so each one can be read back
        // with printedText.
        runBlocking { repository.savePrinterSettings("ESC_POS_LAN", "Blagajna", "127.0.0.1", printer.port, 32, true) }
        // Copy numbers rise 1 then 2, and the status count matches them, so the earlier preview
        // copy was not counted.
        for (copy in 1..2) {
            rowAction("DEMOBP-POS1-1", R.id.copyButton)
            assertTrue(printedText().contains("KOPIJA RACUNA st. $copy"))
            waitUntil { row("DEMOBP-POS1-1").text(R.id.status).endsWith("Natisnjenih kopij: $copy") }
        }
    }

    @Test
    fun stornoMakesANewFiscalizedNumberedReceiptOnlyOnce() {
        fursReady()
        val sold = sell("Coca Cola" to 2)
        openHistory()
        rowAction("PP1-B1-1", R.id.stornoButton)
        // Confirms the storno in the confirmation dialog.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)

        waitUntil { rows().size == 2 }
        // The storno takes the next number in the same PP1-B1 sequence, with a STORNO prefix.
        val storno = row("STORNO PP1-B1-2")
        waitUntil { storno.text(R.id.status) == "Storno računa št. 1\nDavčno potrjen" }
        // The storno amount is the original total with its sign flipped.
        assertEquals(sold.totals.total.negate().toEuroLabel(), storno.text(R.id.amount))
        assertFalse(storno.findViewById<View>(R.id.stornoButton).isShown)
        assertFalse(storno.findViewById<View>(R.id.resendButton).isShown)
        // The new storno is previewed.
        assertTrue(latestDialog().text(R.id.previewText).contains("STORNO: "))
        latestDialog().dismiss()

        // A second storno of the same receipt is refused with a toast, and no row is added.
        rowAction("PP1-B1-1", R.id.stornoButton)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Za ta racun storno ze obstaja." }
        assertEquals(2, rows().size)
    }

    @Test
    fun resendsAReceiptNotYetConfirmed() {
        fursReady()
        val sold = sell("Mars" to 1)
        openHistory()
        assertEquals("Račun\nČaka na davčno potrditev", row("PP1-B1-1").text(R.id.status))

        // The receipt is unconfirmed because sell does not submit it; the resend button submits it
        // now.
        rowAction("PP1-B1-1", R.id.resendButton)
        waitUntil { row("PP1-B1-1").text(R.id.status) == "Račun\nDavčno potrjen" }
        assertFalse(row("PP1-B1-1").findViewById<View>(R.id.resendButton).isShown)
        // A stored uniqueInvoiceId proves FURS confirmed the resend, not only the list text.
        assertNotNull(runBlocking { repository.getClosedOrder(sold.id) }!!.uniqueInvoiceId)
    }

    @Test
    fun aResendThatFursRefusesStaysQueuedWithItsError() {
        // Without the premise registration FURS refuses the invoice, so the receipt stays queued.
        fursReady(registerPremise = false)
        sell("Mars" to 1)
        openHistory()
        rowAction("PP1-B1-1", R.id.resendButton)

        // The status gets a third line after the resend state, and the test checks only that it
        // mentions the premise PP1.
        waitUntil { row("PP1-B1-1").text(R.id.status).startsWith("Račun\nPonovno pošiljanje v teku\n") }
        assertTrue(row("PP1-B1-1").text(R.id.status).contains("PP1"))
        assertTrue(row("PP1-B1-1").findViewById<View>(R.id.resendButton).isShown)
    }

    @Test
    fun dailyMonthlyAndCustomRangeReportsArePreviewedAndPrinted() {
        sell("Coca Cola" to 2, "Snickers" to 1)
        runBlocking { repository.savePrinterSettings("ESC_POS_LAN", "Blagajna", "127.0.0.1", printer.port, 32, true) }
        openHistory()
        val day = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

        // The daily report opens a day picker, and its preview follows once the day is confirmed.
        chooseReport(R.id.reportDailyButton, includeSoldItems = true)
        pickDay(today)
        val daily = latestDialog()
        assertTrue(daily.text(R.id.previewText).contains("Dnevni promet\nPoslovni prostor: DEMOBP"))
        assertTrue(daily.text(R.id.previewText).contains("Datum: $day"))
        assertTrue(daily.text(R.id.previewText).contains("Prodaja po artiklih:\nCoca Cola\n2 kos"))
        // The positive button of a report preview prints it to the LAN printer.
        daily.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(printedText().contains("Dnevni promet"))

        chooseReport(R.id.reportMonthlyButton, includeSoldItems = false)
        // The monthly report first offers a list of months; the assertion below shows that item 0
        // is the current month.
        latestDialog().listView.performItemClick(null, 0, 0)
        idle()
        val monthly = latestDialog().text(R.id.previewText)
        assertTrue(monthly.contains("Mesecni promet\n") && monthly.contains("Mesec: " + today.format(DateTimeFormatter.ofPattern("MM.yyyy"))))
        // Only one receipt was sold, and the sold-items section is missing because the checkbox
        // was cleared.
        assertTrue(monthly.contains("Stevilo racunov: 1"))
        assertFalse(monthly.contains("Prodaja po artiklih"))
        latestDialog().dismiss()

        // The "to" picker opens on the chosen "from" day and is confirmed as it opens.
        chooseReport(R.id.reportRangeButton, includeSoldItems = false)
        // Picks today as the from day; the to picker that follows is confirmed unchanged by
        // confirmPicker.
        pickDay(today)
        confirmPicker()
        val range = latestDialog()
        assertTrue(range.text(R.id.previewText).contains("Promet po obdobju\n") && range.text(R.id.previewText).contains("Obdobje: $day - $day"))
        range.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(printedText().contains("Obdobje: $day - $day"))
    }

    @Test
    fun aReportOfAnEmptyPeriodOpensNoPreview() {
        sell("Mars" to 1)
        openHistory()
        // The day picked below is in this month but is not today, so it holds no receipt.
        chooseReport(R.id.reportDailyButton, includeSoldItems = false)
        pickDay(if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Za izbrano obdobje ni racunov." }
        // The latest dialog is not showing, so no preview is left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun testsTheBackofficeConnectionAndSyncsPendingReceipts() {
        allowHttpPatchAsOnAndroid()
        // use closes the backoffice server when the block ends, whether or not an assertion fails.
        BackofficeStandIn().also { it.start() }.use { backoffice ->
            runBlocking {
                // Production settings with no certificate, plus the activated company and token,
                // are what the sync below runs with.
                saveFursSettings(certificatePath = null, environment = "PRODUCTION")
                val activation = DeviceActivationClient(context).activate("12345679", "K7MPQ2XR")
                repository.saveActivatedCompany(activation.company, activation.token)
            }
            sell("Mars" to 1)
            sell("Snickers" to 1)
            openHistory()
            click(R.id.backofficeSyncButton)

            // Waits for the showing AlertDialog whose message starts with "Povezava" and skips any
            // other dialog on the way.
            val result = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.text(android.R.id.message).startsWith("Povezava") } }
            assertEquals(
                "Povezava s pisarno je uspešna.\nSinhroniziranih računov: 2\nNapak pri računih: 0\nŠe čakajočih računov: 0",
                result.text(android.R.id.message),
            )
            // After a sync every row, not only some, must show the synced dot.
            waitUntil { rows().all { it.findViewById<View>(R.id.backofficeSyncedIndicator).isShown } }
            // The backoffice server's receipts table received both sales.
            assertEquals(2, backoffice.rows("mpos_receipts").size)
        }
    }

    @Test
    fun backofficeSyncOutsideProductionIsRefusedInTheResultDialog() {
        // No FURS settings are saved here, and the result dialog reports that sync runs only in
        // production.
        sell("Mars" to 1)
        openHistory()
        click(R.id.backofficeSyncButton)
        val result = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals(
            "Preizkus sinhronizacije ni uspel.\n\nSinhronizacija je na voljo samo v produkcijskem okolju.",
            result.text(android.R.id.message),
        )
        // The refused sync leaves the receipt unsynced.
        assertFalse(row("DEMOBP-POS1-1").findViewById<View>(R.id.backofficeSyncedIndicator).isShown)
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * FURS settings of the stand-in's company (its client certificate names tax number 12345679),
     * premise PP1 registered unless told otherwise, and a cashier with a tax number.
     */
    private fun fursReady(registerPremise: Boolean = true) = runBlocking {
        // FURS is started before the premise is registered, because the registrar submits to it.
        furs.start()
        // The client certificate is installed from test resources, and its installed path is
        // stored in the FURS settings.
        val certificate = FursCertificateInstaller(context).install("stubs/tls/client.p12", "changeit").installedPath
        repository.saveCompanySettings("Test d.o.o.", "Glavna 1", "Ljubljana", "1000", "12345679", null, null, true, null)
        saveFursSettings(certificate, "TEST")
        // Runs after saveFursSettings, so the business settings it submits already name premise
        // PP1.
        if (registerPremise) FursBusinessPremiseRegistrar(context).submit(repository.getBusinessSettings())
        // User 2 is the cashier sell uses; here that user gets a tax number.
        repository.saveUser(2, "Ime2", "Priimek2", null, null, null, "87654326", true, false, false, "U002")
    }

    /**
     * Only the certificate path and the environment vary; premise PP1 and device B1 give the
     * PP1-B1-n bill numbers.
     */
    private suspend fun saveFursSettings(certificatePath: String?, environment: String) = repository.saveFursSettings(
        "PP1", "B1", "STALNI", "Glavna", "1a", "Ljubljana", "Ljubljana", "1000", "1734", "12", "3",
        "87654326", null, "2026-01-01", null, "B", 0, certificatePath, "changeit", environment, "TLS_1_2",
    )

    /** The text of the next job the LAN printer stand-in receives (the screen prints on the main looper). */
    private fun printedText(): String = String(waitFor { printer.nextJob(10) }, Charsets.UTF_8)

    /**
     * Opens the report options, sets the sold-items checkbox, then presses the chosen report
     * button; the caller handles any picker or list that follows.
     */
    private fun chooseReport(buttonId: Int, includeSoldItems: Boolean) {
        click(R.id.reportButton)
        val options = latestDialog()
        options.findViewById<CheckBox>(R.id.reportIncludeItemsCheck)!!.isChecked = includeSoldItems
        options.findViewById<View>(buttonId)!!.performClick()
        idle()
    }

    private fun decodeQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the ARGB pixels row by row with the bitmap width as stride, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The code is drawn, not photographed: without PURE_BARCODE the finder search misses some payloads.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** Sells the named demo items as the seeded cashier's order, paid in cash (the first method). */
    private fun sell(vararg items: Pair<String, Int>): ClosedOrder = runBlocking {
        // Fails at once if the seeded cashier 2 is missing.
        val user = repository.getUser(2)!!
        val catalogue = repository.observeAllItems().first()
        // single throws if no catalogue item, or more than one, has the given name.
        val lines = items.map { (name, quantity) -> OrderLineDraft(0, catalogue.single { it.name == name }, quantity) }
        repository.replaceDraft(user, lines)
        // The total is computed with OrderMath from the same lines, so the single payment with
        // method 1 covers the order exactly.
        val total = OrderMath.totals(OrderDraft(user = user, lines = lines)).total
        // A null checkout result fails the test here.
        repository.checkout(user, listOf(CheckoutPayment(1, total)), null)!!
    }

    private fun openHistory() {
        // Each call builds a new bare activity, so a second openHistory in one test replaces the
        // screen.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        history = HistoryFragment()
        // commitNow attaches the fragment synchronously, so requireView works as soon as this
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, history).commitNow()
        idle()
    }

    private fun rows(): List<View> {
        val list = history.requireView().findViewById<RecyclerView>(R.id.receiptList)
        // The list is measured and laid out by hand at 1080 by 8000 pixels so every receipt in
        // these tests is bound as a child; only bound children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.children.toList()
    }

    /**
     * Waits until a row with exactly this bill number is bound, and times out after 15 seconds.
     */
    private fun row(billNumber: String): View = waitFor { rows().firstOrNull { it.text(R.id.billNumber) == billNumber } }

    private fun rowAction(billNumber: String, buttonId: Int) {
        // Clicks the button inside that row's own view, not a screen-level button.
        row(billNumber).findViewById<View>(buttonId).performClick()
        idle()
    }

    /**
     * Fails with an exception if the view has no TextView with this id.
     */
    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun buttonText(id: Int): String = history.requireView().text(id)

    private fun click(id: Int) {
        history.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Picks [date] in the date picker the screen has just opened and confirms it. */
    private fun pickDay(date: LocalDate) {
        // The picker is a DialogFragment in the history fragment's child manager; the last one
        // showing is taken.
        val picker = waitFor { history.childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true } }
        val decor = picker.requireDialog().window!!.decorView
        // Calendar cells are compared with epoch milliseconds at UTC midnight of the date.
        val utcMidnight = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Searches every AdapterView under the dialog; when no cell matches, it moves one month
        // toward the date and lets waitFor try again.
        val (grid, position) = waitFor {
            decor.descendants().filterIsInstance<AdapterView<*>>().firstNotNullOfOrNull { grid ->
                (0 until grid.count).firstOrNull { grid.getItemAtPosition(it) == utcMidnight }?.let { grid to it }
            } ?: null.also {
                // The picker opens on the UTC month, which near midnight may not be Ljubljana's.
                val towards = if (date > LocalDate.now(ZoneOffset.UTC)) MaterialR.id.month_navigation_next else MaterialR.id.month_navigation_previous
                decor.findViewById<View>(towards)?.performClick()
            }
        }
        // Selects the found cell, then presses the confirm button.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position))
        confirmPicker()
    }

    private fun confirmPicker() {
        val picker = waitFor { history.childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true } }
        // Presses the Material confirm button and keeps whatever day is selected.
        picker.requireDialog().findViewById<View>(MaterialR.id.confirm_button).performClick()
        idle()
    }

    /**
     * Walks the tree depth-first, yielding a view before its children.
     */
    private fun View.descendants(): Sequence<View> = sequence {
        yield(this@descendants)
        if (this@descendants is android.view.ViewGroup) children.forEach { yieldAll(it.descendants()) }
    }

    /**
     * AlertDialog.findViewById may return null, so a missing id fails here.
     */
    private fun AlertDialog.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    private fun AlertDialog.press(which: Int) {
        // Presses the dialog button and runs the looper so its handler takes effect.
        getButton(which).performClick()
        idle()
    }

    /**
     * Returns only a showing AlertDialog; other dialog types, or a dismissed one, keep it waiting.
     */
    private fun latestDialog() = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /**
     * Advances the main looper's clock by 20 ms and runs every task due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun waitUntil(condition: () -> Boolean) {
        // takeIf turns false into null, so waitFor keeps polling until the condition holds.
        waitFor { condition().takeIf { it } }
    }

    /** Lets the main looper, Room's executors and the list differ run until [value] gives a result. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // The 15-second limit uses the wall clock, because Room's executors and the differ run on
        // real threads.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            // The value is read before the time check, so a result that arrives at the deadline
            // still counts.
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // The sleep gives background threads real time to finish between looper runs.
            Thread.sleep(20)
        }
    }
}
