package si.fenrelor.next.ui.pos

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.R
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.furs.CASHIER_TAX_NUMBER
import si.fenrelor.next.furs.CLIENT_P12
import si.fenrelor.next.furs.FursCertificateInstaller
import si.fenrelor.next.furs.P12_PASSWORD
import si.fenrelor.next.furs.fursSettings
import si.fenrelor.next.stubs.CardTerminalStandIn
import si.fenrelor.next.stubs.FursStandIn
import si.fenrelor.next.ui.MainActivity
import si.fenrelor.next.ui.toEuroLabel
import stubs.printer.EscPosLanPrinter

@RunWith(RobolectricTestRunner::class)
class PosPaymentTest : PosScreen() {
    private val printer = EscPosLanPrinter()
    /**
     * These credentials must match the ones saveTerminal stores.
     */
    private val terminal = CardTerminalStandIn(username = "user", password = "pass")

    @After
    fun stopStandIns() {
        printer.close()
        terminal.close()
    }

    private fun euro(value: String) = BigDecimal(value).toEuroLabel()

    /**
     * Lists every receipt with no filters, then loads each closed order, dropping ids that give
     * none.
     */
    private fun closedOrders(): List<ClosedOrder> = runBlocking {
        repository.getFilteredReceipts(null, null, null).mapNotNull { repository.getClosedOrder(it.id) }
    }

    private fun addToOrder(vararg names: String) {
        names.forEach { product(it).performClick() }
        idle()
    }

    /** The company, premise and certificate of the FURS stand-in's test data; the premise registered; the cashier's tax number. */
    private fun setUpFurs() = runBlocking {
        // Installs the client certificate and builds the FURS test settings around its installed
        // path.
        val s = fursSettings(FursCertificateInstaller(activity).install(CLIENT_P12.path, P12_PASSWORD).installedPath)
        repository.saveCompanySettings(s.companyName, s.companyAddress, s.companyCity, s.companyPostalCode, s.companyTaxNumber, null, null, true, null)
        repository.saveFursSettings(
            s.businessPremiseId, s.electronicDeviceId, s.premiseType, s.premiseStreet, s.premiseHouseNumber,
            s.premiseCommunity, s.premiseCity, s.premisePostalCode, s.cadastralMunicipality, s.buildingNumber,
            s.buildingPartNumber, s.softwareSupplierTaxNumber, null, s.premiseValidFrom, null, s.invoiceNumberingMode, 0,
            s.certificatePath, s.certificatePassword, s.fursEnvironment, s.tlsMode,
        )
        val cashier = repository.getUser(1)!!
        repository.saveUser(
            cashier.id, cashier.firstName, cashier.lastName, null, cashier.email, cashier.phoneNumber, CASHIER_TAX_NUMBER,
            true, cashier.canManageItems, cashier.isAdmin, cashier.code,
        )
        // Registration reads the business settings, so it must run after all the saves above.
        container.businessPremiseRegistrar.submit(repository.getBusinessSettings())
    }

    @Test
    fun `exact cash closes the receipt, fiscalizes it, shows the preview and prints it`() {
        val furs = FursStandIn().start()
        try {
            setUpFurs()
            payExactCash()
        } finally {
            furs.stop()
        }
    }

    private fun payExactCash() {
        runBlocking { repository.savePrinterSettings("ESC_POS_LAN", "Blagajna", "127.0.0.1", printer.port, 32, false) }
        login()
        addToOrder("Coca Cola", "Sprite")
        // Cash pays exactly the total, 2.00 + 2.00 = 4.00.
        view<View>(R.id.cashButton).performClick()
        // The first FURS call (mutual TLS, signing) takes a while under Robolectric.
        waitUntil(60_000) { closedOrders().isNotEmpty() && latestDialog().findViewById<View>(R.id.previewText) != null }

        val order = closedOrders().single()
        assertEquals(BigDecimal("4.00"), order.totals.total)
        assertEquals(listOf("CASH"), order.payments.map { it.method.code })
        // Fiscalization can finish after the order is closed, so its status is awaited.
        waitUntil { closedOrders().single().fiscalStatus == "FISCALIZED" }
        assertTrue(closedOrders().single().uniqueInvoiceId!!.isNotBlank())

        val preview = latestDialog() as AlertDialog
        assertTrue(preview.findViewById<TextView>(R.id.previewText)!!.text.contains("Coca Cola"))
        // Confirming the preview is what starts the print.
        preview.clickButton(BUTTON_POSITIVE)
        // The print runs in the view model's coroutine: keep the main looper going until the job arrives.
        var job: ByteArray? = null
        waitUntil { printer.nextJob(0).also { job = it } != null }
        // The print job's bytes are read as UTF-8 text to find a line item.
        assertTrue(String(job!!, Charsets.UTF_8).contains("Sprite"))
        assertEquals(euro("0.00"), text(R.id.totalValue))
    }

    /**
     * Opens the payment dialog that splits the total across methods.
     */
    private fun openSplitPayment(): Dialog {
        view<View>(R.id.otherPaymentsButton).performClick()
        idle()
        return latestDialog()
    }

    /**
     * Picks the dialog row whose method label equals method; first throws if there is none.
     */
    private fun amountRow(dialog: Dialog, method: String): View {
        val rows = dialog.findViewById<android.view.ViewGroup>(R.id.paymentRowsContainer)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.paymentMethodName).text == method }
    }

    @Test
    fun `a split payment takes received cash and gives change, and is refused when the amounts do not add up`() {
        login()
        // Three drinks at 2.00 make the 6.00 total.
        addToOrder("Coca Cola", "Sprite", "Coca Cola")
        val dialog = openSplitPayment()
        assertEquals(activity.getString(R.string.payment_dialog_total_template, euro("6.00")), dialog.findViewById<TextView>(R.id.totalAmountLabel).text.toString())

        // Vouchers over the total leave cash at zero and the rest negative: finishing is refused.
        amountRow(dialog, "Boni").findViewById<EditText>(R.id.paymentAmountInput).setText("7")
        idle()
        dialog.findViewById<View>(R.id.finishPaymentButton).performClick()
        idle()
        assertEquals(activity.getString(R.string.payment_total_mismatch_error), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        amountRow(dialog, "Boni").findViewById<EditText>(R.id.paymentAmountInput).setText("1,5")
        idle()
        // Cash takes the remainder: 6.00 - 1.50 = 4.5.
        assertEquals("4.5", amountRow(dialog, "Gotovina").findViewById<EditText>(R.id.paymentAmountInput).text.toString())
        // Too little cash received is refused.
        dialog.findViewById<EditText>(R.id.receivedCashInput).setText("4")
        dialog.findViewById<View>(R.id.finishPaymentButton).performClick()
        idle()
        // 4 received is less than the 4.50 cash share.
        assertEquals(activity.getString(R.string.received_cash_too_small_error), dialog.findViewById<EditText>(R.id.receivedCashInput).error)

        dialog.findViewById<View>(R.id.cashQuickClearButton).performClick()
        dialog.findViewById<View>(R.id.cashQuick5Button).performClick()
        idle()
        // Quick 5 after clearing makes 5.00 received, so change is 5.00 - 4.50.
        assertEquals(euro("0.50"), dialog.findViewById<TextView>(R.id.changeAmountLabel).text.toString())
        dialog.findViewById<View>(R.id.finishPaymentButton).performClick()
        waitUntil { closedOrders().isNotEmpty() }

        val order = closedOrders().single()
        // "Gotovina" is stored as CASH and "Boni" as VOUCHER.
        assertEquals(listOf("CASH" to BigDecimal("4.50"), "VOUCHER" to BigDecimal("1.50")), order.payments.map { it.method.code to it.amount })
        assertEquals(BigDecimal("5.00"), order.receivedCashAmount)
        assertEquals(BigDecimal("0.50"), order.changeAmount)
    }

    private fun saveTerminal(useIntent: Boolean, address: String?, appPackage: String?) = runBlocking {
        repository.saveCardTerminalSettings(true, useIntent, appPackage, address, terminal.port, "user", "pass", "TID1")
    }

    @Test
    fun `card payment goes through the terminal over HTTP`() {
        saveTerminal(useIntent = false, address = "127.0.0.1", appPackage = null)
        login()
        addToOrder("Coca Cola")
        view<View>(R.id.terminalButton).performClick()
        waitUntil { closedOrders().isNotEmpty() }

        assertEquals(listOf("CARD" to BigDecimal("2.00")), closedOrders().single().payments.map { it.method.code to it.amount })
        val request = terminal.requests.single()
        assertEquals(2.0, request.getJSONObject("PaymentRequest").getJSONObject("PaymentTransaction").getJSONObject("AmountsReq").getDouble("RequestedAmount"), 0.0)
    }

    @Test
    fun `card payment goes through the payment app, whose answer reaches MainActivity`() {
        // Registers a launchable activity in the shadow package manager so the app finds the
        // payment app.
        val app = ComponentName("si.example.payments", "si.example.payments.PayActivity")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        saveTerminal(useIntent = true, address = null, appPackage = app.packageName)
        login()
        addToOrder("Sprite")
        view<View>(R.id.terminalButton).performClick()
        var started: Intent? = null
        waitUntil {
            // Started intents are consumed as they are read, so the first one aimed at the payment
            // app is kept.
            started = started ?: shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
            started != null
        }

        val answer = terminal.answer(started!!.getStringExtra("NEXO_REQUEST")!!)
        // Delivers the answer to MainActivity as a new intent, the way the payment app's reply
        // arrives.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_NEXO_RESPONSE, answer))
        waitUntil { closedOrders().isNotEmpty() }
        assertEquals(listOf("CARD" to BigDecimal("2.00")), closedOrders().single().payments.map { it.method.code to it.amount })
    }
}
