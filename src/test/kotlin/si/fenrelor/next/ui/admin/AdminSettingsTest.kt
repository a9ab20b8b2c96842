package si.fenrelor.next.ui.admin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Status
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import si.fenrelor.next.R
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.furs.CLIENT_P12
import si.fenrelor.next.furs.FursCertificateInstaller
import si.fenrelor.next.furs.P12_PASSWORD
import si.fenrelor.next.furs.TAX_NUMBER
import si.fenrelor.next.furs.fursSettings
import si.fenrelor.next.stubs.AppUpdateStandIn
import si.fenrelor.next.stubs.BackofficeStandIn
import si.fenrelor.next.stubs.CardTerminalStandIn
import si.fenrelor.next.stubs.FtpBackupServer
import si.fenrelor.next.stubs.FursStandIn
import si.fenrelor.next.ui.MainActivity
import si.fenrelor.next.ui.activate
import si.fenrelor.next.ui.appContainer
import si.fenrelor.next.ui.click
import si.fenrelor.next.ui.idleUntil
import si.fenrelor.next.ui.launchMainActivity
import si.fenrelor.next.ui.login
import si.fenrelor.next.ui.navHost
import si.fenrelor.next.ui.pos.dpToPx
import si.fenrelor.next.ui.textOf
import si.fenrelor.next.ui.typePin
import stubs.printer.EscPosLanPrinter

/** The settings part of the Admin screen: every job through the screen's buttons and dialogs. */
@RunWith(RobolectricTestRunner::class)
class AdminSettingsTest {
    private lateinit var activity: MainActivity
    private val repository get() = activity.appContainer.repository
    /**
     * The view of the current navigation destination. It is looked up on every access because
     * navigation replaces the fragment.
     */
    private val screen: View get() = activity.navHost.childFragmentManager.primaryNavigationFragment!!.requireView()

    /**
     * No login happens here. Waiting for the seeded admin and the settings row keeps the tests
     * from reading or overwriting settings before the first seeding has finished.
     */
    @Before
    fun startTheApp() {
        activity = launchMainActivity()
        waitFor { runBlocking { repository.observeAllUsers().first() }.firstOrNull { it.isAdmin } }
        waitFor { runBlocking { activity.appContainer.database.posDao().getBusinessSettings() } }
    }

    /**
     * Navigates to Admin directly, without the POS, then switches it to its settings view.
     */
    private fun openAdmin() {
        activity.navHost.navController.navigate(R.id.adminFragment)
        waitFor { activity.navHost.childFragmentManager.primaryNavigationFragment as? AdminFragment }
        click(R.id.showSettingsButton)
    }

    @Test
    fun companySettingsAreSavedOnlyWithAValidTaxNumber() {
        openAdmin()
        click(R.id.editCompanySettingsButton)
        val form = latestDialog()
        form.type(R.id.companyNameInput, "Mlin d.o.o.")
        // 12345678 is refused: the dialog stays open and the tax number field gets an error.
        form.type(R.id.companyTaxNumberInput, "12345678")
        form.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(form.isShowing)
        assertNotNull(form.findViewById<EditText>(R.id.companyTaxNumberInput)!!.error)

        // The accepted input is stored as 12345679, without the SI prefix and the spaces, and the
        // summary shows that stored form.
        form.type(R.id.companyTaxNumberInput, "SI 1234 5679")
        form.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { settings().companyTaxNumber == "12345679" }
        assertEquals("Mlin d.o.o.", settings().companyName)
        waitUntil { text(R.id.companySummary).contains("Davcna: 12345679") }
    }

    @Test
    fun fursSettingsInstallThePickedCertificateAndAskBeforeSwitchingToProduction() {
        val picked = Uri.parse("content://documents/client.p12")
        // The picked Uri is served from both the activity's and the application's content
        // resolver, so the certificate can be read through either one.
        listOf(activity.contentResolver, activity.application.contentResolver).forEach {
            shadowOf(it).registerInputStreamSupplier(picked) { CLIENT_P12.inputStream() }
        }
        openAdmin()
        click(R.id.editFursSettingsButton)
        // The FURS form is behind the admin password, so the password prompt comes first.
        latestDialog().enterPassword("9999")
        val form = latestDialog()
        form.type(R.id.businessPremiseIdInput, "PP1")
        form.type(R.id.electronicDeviceIdInput, "B1")
        form.type(R.id.softwareSupplierTaxNumberInput, "87654326")
        form.findViewById<View>(R.id.selectCertificateButton)!!.performClick()
        // The document picker's answer carries the content Uri, and the form shows it as the
        // certificate path until the form is saved.
        answerStartedActivity(Intent().setData(picked))
        assertEquals(picked.toString(), form.text(R.id.certificatePathInput))
        form.type(R.id.certificatePasswordInput, P12_PASSWORD)
        // Environment position 1 asks for PRODUCTION; the checks below show it is not saved until
        // the switch is confirmed.
        form.findViewById<Spinner>(R.id.environmentSpinner)!!.setSelection(1)
        form.press(AlertDialog.BUTTON_POSITIVE)

        // The switch to PRODUCTION waits for the confirmation.
        val confirmation = latestDialog()
        assertTrue(confirmation.texts().contains("Preklop v produkcijsko okolje"))
        // Until the confirmation is pressed, the stored environment is still TEST.
        assertEquals("TEST", settings().fursEnvironment)
        confirmation.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { settings().fursEnvironment == "PRODUCTION" }
        val saved = settings()
        assertEquals("PP1", saved.businessPremiseId)
        assertEquals(P12_PASSWORD, saved.certificatePassword)
        // Saving copies the picked certificate into the app's files directory. The stored path
        // points to that copy, whose bytes equal the picked file.
        assertArrayEquals(CLIENT_P12.readBytes(), File(saved.certificatePath!!).readBytes())
        assertEquals(File(activity.filesDir, "furs/certificate.p12").absolutePath, saved.certificatePath)
        // In PRODUCTION the demo-data reset button is hidden, while the reset test below expects
        // it to be visible with the settings as launched.
        waitUntil { screen.findViewById<View>(R.id.resetDemoDataButton).visibility == View.GONE }
    }

    @Test
    fun theBusinessPremiseIsRegisteredAtFursBehindTheAdminPassword() {
        val furs = FursStandIn().start()
        try {
            // The certificate is installed and the settings are written straight through the
            // repository, skipping the forms, so only the registration button is under test.
            val certificate = FursCertificateInstaller(activity).install(CLIENT_P12.path, P12_PASSWORD).installedPath
            val s = fursSettings(certificate)
            runBlocking {
                repository.saveCompanySettings(s.companyName, s.companyAddress, s.companyCity, s.companyPostalCode, TAX_NUMBER, null, null, true, null)
                repository.saveFursSettings(
                    s.businessPremiseId, s.electronicDeviceId, s.premiseType, s.premiseStreet, s.premiseHouseNumber,
                    s.premiseCommunity, s.premiseCity, s.premisePostalCode, s.cadastralMunicipality, s.buildingNumber,
                    s.buildingPartNumber, s.softwareSupplierTaxNumber, s.specialNotes, s.premiseValidFrom, s.premiseClosedAt,
                    s.invoiceNumberingMode, s.invoiceCounterStart, s.certificatePath, s.certificatePassword, s.fursEnvironment, s.tlsMode,
                )
            }
            openAdmin()
            // The summary showing the premise confirms the screen has read the stored settings
            // before the button is used.
            waitUntil { text(R.id.fursSummary).contains("Poslovni prostor: PP1") }
            // The dialog shown before the button is kept so the result can be told apart from it.
            // The password prompt is filtered out by the Status text.
            val before = ShadowDialog.getLatestDialog()
            click(R.id.preparePremiseButton)
            latestDialog().enterPassword("1111")
            assertEquals("Geslo ni pravilno.", ShadowToast.getTextOfLatestToast())

            click(R.id.preparePremiseButton)
            latestDialog().enterPassword("9999")
            // Registration runs in the background. waitFor polls until a new dialog with a Status
            // line appears, and the test expects USPESNO in that line.
            val result = waitFor { latestDialog().takeIf { it !== before && it.texts().any { t -> t.startsWith("Status:") } } }
            assertTrue(result.texts().any { it.startsWith("Status: USPESNO") })
            assertTrue(text(R.id.fursSummary).contains("Zadnja prijava: USPESNO"))
        } finally {
            furs.stop()
        }
    }

    @Test
    fun demoReceiptsAreResetInTest() {
        // One closed order is inserted directly, so the reset has something to remove.
        val dao = activity.appContainer.database.posDao()
        runBlocking { dao.insertOrder(OrderEntity(status = "CLOSED", userId = 1, openedAtEpochMillis = 1L, billNumber = 1)) }
        openAdmin()
        // The button's visibility follows the stored settings, so the test waits for it instead of
        // clicking at once.
        waitUntil { screen.findViewById<View>(R.id.resetDemoDataButton).visibility == View.VISIBLE }
        click(R.id.resetDemoDataButton)
        // The reset needs the password and then a confirmation.
        latestDialog().enterPassword("9999")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        // countOrdersTotal reaching 0 shows that the inserted order is gone.
        waitUntil { runBlocking { dao.countOrdersTotal() } == 0 }
    }

    @Test
    fun cardTerminalSettingsAreSavedAndTheConnectionTestReachesTheTerminal() = CardTerminalStandIn().use { terminal ->
        openAdmin()
        click(R.id.editCardTerminalSettingsButton)
        val form = latestDialog()
        form.findViewById<CompoundButton>(R.id.cardTerminalEnabledSwitch)!!.isChecked = true
        form.type(R.id.cardTerminalIpInput, "127.0.0.1")
        form.type(R.id.cardTerminalPortInput, terminal.port.toString())
        form.type(R.id.cardTerminalPoiIdInput, "TID1")
        form.type(R.id.cardTerminalUsernameInput, "user")
        form.type(R.id.cardTerminalPasswordInput, "pass")
        // The connection test uses the values typed into the form, which is still open and not yet
        // saved.
        form.findViewById<View>(R.id.testCardTerminalButton)!!.performClick()
        // Any new dialog with the success title counts. The form itself is passed as the previous
        // dialog so it can never match.
        val result = awaitDialog(form, "Povezava uspela")
        assertTrue(result.texts().contains("Povezava do terminala 127.0.0.1:${terminal.port} je uspela."))

        // Saving the form after the test dialog stores the enabled flag, address, port and
        // terminal id.
        form.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { settings().cardTerminalEnabled }
        assertEquals("127.0.0.1", settings().cardTerminalIpAddress)
        assertEquals(terminal.port, settings().cardTerminalPort)
        assertEquals("TID1", settings().cardTerminalPoiId)
    }

    /**
     * builtInPrinter is reached statically through PrinterSdk, so its printed lines and status can
     * carry over between tests. Clearing the lines and setting READY starts this test from a known
     * printer.
     */
    @Test
    fun printerSettingsAreSavedAndTestPrintsGoToPreviewLanAndSunmi() = EscPosLanPrinter().use { lanPrinter ->
        val sunmi = PrinterSdk.builtInPrinter.apply { printedLines.clear(); status = Status.READY }
        openAdmin()
        click(R.id.editPrinterSettingsButton)
        val form = latestDialog()
        // One form tests three printer modes in turn: the mode it opens with gives a preview,
        // spinner position 1 prints on the built-in printer, and position 2 prints on the LAN
        // printer.
        form.findViewById<View>(R.id.testPrinterButton)!!.performClick()
        val preview = awaitDialog(form, "Predogled pripravljen")

        form.findViewById<Spinner>(R.id.printerModeSpinner)!!.setSelection(1)
        idle()
        form.findViewById<View>(R.id.testPrinterButton)!!.performClick()
        // Each wait passes the previous result dialog, so a repeated title still has to come from
        // a new dialog.
        val sunmiResult = awaitDialog(preview, "Test tisk uspel")
        assertTrue(sunmi.printedLines.any { it.contains("TEST TISKALNIKA") })

        form.findViewById<Spinner>(R.id.printerModeSpinner)!!.setSelection(2)
        idle()
        form.type(R.id.printerAddressInput, "127.0.0.1")
        form.type(R.id.printerPortInput, lanPrinter.port.toString())
        form.findViewById<View>(R.id.testPrinterButton)!!.performClick()
        awaitDialog(sunmiResult, "Test tisk uspel")
        assertTrue(String(lanPrinter.nextJob()!!, Charsets.UTF_8).contains("TEST TISKALNIKA"))

        form.press(AlertDialog.BUTTON_POSITIVE)
        // Spinner position 2 is saved as the mode ESC_POS_LAN.
        waitUntil { printerSettings().printerMode == "ESC_POS_LAN" }
        assertEquals(lanPrinter.port, printerSettings().printerPort)
        assertEquals("127.0.0.1", printerSettings().printerAddress)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun otherSettingsGiveTheGridSizeAndANewAppPinThatWelcomeAccepts() = BackofficeStandIn().start().use {
        activity.activate()
        // Admin is opened from the POS of the logged-in admin.
        activity.login()
        click(R.id.adminButton)
        waitFor { activity.navHost.childFragmentManager.primaryNavigationFragment as? AdminFragment }
        click(R.id.showSettingsButton)
        click(R.id.editOtherSettingsButton)
        val form = latestDialog()
        form.type(R.id.productGridColumnsInput, "5")
        form.type(R.id.productGridRowsInput, "4")
        // The new app PIN 24680 is tried on the Welcome screen at the end.
        form.type(R.id.appAccessPinInput, "24680")
        form.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { settings().productGridColumns == 5 && settings().productGridRows == 4 }

        // Back on the POS, 5 tiles fill a row, and 4 rows its height, less 8dp of spacing per row.
        activity.navHost.navController.popBackStack()
        val grid = waitFor { screen.findViewById<RecyclerView>(R.id.productGrid)?.takeIf { it.childCount > 0 } }
        // The span count is applied after the grid has been built, so the test waits for it to
        // reach 5.
        waitUntil { (grid.layoutManager as GridLayoutManager).spanCount == 5 }
        // The expected tile height is the grid's inner height less 4 gaps of 8 dp, divided by 4
        // with integer division. For example, a 1040 px grid with 20 px padding at top and bottom,
        // where 8 dp is 16 px, gives (1040 - 40 - 64) / 4 = 234.
        assertEquals((grid.height - grid.paddingTop - grid.paddingBottom - 4 * 8.dpToPx()) / 4, grid.getChildAt(0).height)
        // The grid width divided by the tile width, as an integer, must be 5, so each tile takes
        // about a fifth of the width.
        assertEquals(5, grid.width / grid.getChildAt(0).width)

        // Pops back to welcomeFragment without removing it, which returns to the Welcome screen
        // already on the back stack.
        activity.navHost.navController.popBackStack(R.id.welcomeFragment, false)
        waitUntil { activity.navHost.navController.currentDestination?.id == R.id.welcomeFragment }
        activity.typePin("24680")
        click(R.id.continueButton)
        // Reaching the login destination shows that Welcome accepted the PIN set in the form.
        waitUntil { activity.navHost.navController.currentDestination?.id == R.id.loginFragment }
    }

    @Test
    fun theDeviceIsLinkedWithAnActivationCodeAndTakesASetupPackage() {
        val backoffice = BackofficeStandIn()
        backoffice.start().use { linkAndImport(backoffice) }
    }

    private fun linkAndImport(backoffice: BackofficeStandIn) {
        // A company with a tax number is saved first, so the device has a company before it is
        // linked.
        runBlocking { repository.saveCompanySettings("Primer", null, null, null, "12345679", null, null, true, null) }
        openAdmin()
        click(R.id.activateDeviceButton)
        // The code prompt has a single field; enterText fills it and confirms.
        latestDialog().enterText("K7MPQ2XR")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Podjetje je povezano s pisarno. Blagajno dodeli posebej." }
        // Linking stores the device e-mail from BackofficeDefaults and replaces the local company
        // name with the office's data.
        assertEquals(BackofficeDefaults.DEVICE_EMAIL, settings().backofficeEmail)
        assertEquals("Primer trgovina d.o.o.", settings().companyName)
        // The bank account reaches the summary only after the stored settings are read again, so
        // the test waits for it.
        waitUntil { text(R.id.companySummary).contains("TRR: SI56 0201 1000 0123 456") }

        // Kept so the import result can be told apart from the dialogs shown earlier.
        val before = ShadowDialog.getLatestDialog()
        click(R.id.importSetupPackageButton)
        latestDialog().enterText("482913")
        awaitDialog(before, "Podatki so prevzeti")
        assertFalse(backoffice.hasSetupPackage("482913"))
        // The import leaves exactly these two categories, in this order, and sets the business
        // premise id.
        assertEquals(listOf("Pekovski izdelki", "Pijace"), runBlocking { repository.observeCategories().first() }.map { it.name })
        assertEquals("TRUB5", settings().businessPremiseId)
    }

    @Test
    fun aJsonBackupIsExportedToADocumentAndImportedBack() {
        // One temporary file backs the document Uri for both writing and reading, so the export
        // and the import use the same file.
        val file = Files.createTempFile("backup", ".json").toFile()
        val document = Uri.parse("content://documents/backup.json")
        listOf(activity.contentResolver, activity.application.contentResolver).forEach {
            shadowOf(it).registerOutputStreamSupplier(document) { file.outputStream() }
            shadowOf(it).registerInputStreamSupplier(document) { file.inputStream() }
        }
        runBlocking { repository.saveCompanySettings("Pred izvozom", null, null, null, "12345679", null, null, true, null) }
        openAdmin()
        click(R.id.exportBackupButton)
        answerStartedActivity(Intent().setData(document))
        // The export runs in the background, and only its toast shows that the file has been
        // written.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Backup je shranjen." }
        assertTrue(file.readText().contains("Pred izvozom"))

        // The name is changed after the export, so seeing Pred izvozom again after the import
        // proves the backup replaced the current settings.
        runBlocking { repository.saveCompanySettings("Po izvozu", null, null, null, "12345679", null, null, true, null) }
        click(R.id.importBackupButton)
        answerStartedActivity(Intent().setData(document))
        // The import asks for confirmation before it replaces the data.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Backup je uspesno uvozen." }
        assertEquals("Pred izvozom", settings().companyName)
        assertTrue(text(R.id.backupSummary).contains("Zadnji uvoz: USPESNO"))
    }

    @Test
    fun ftpBackupSettingsAreSavedTestedAndTheBackupIsUploaded() {
        val ftp = FtpBackupServer(Files.createTempDirectory("ftp").toFile(), "backup", "secret")
        try {
            runBlocking { repository.saveCompanySettings("Test", null, null, null, "12345679", null, null, true, null) }
            openAdmin()
            click(R.id.editFtpBackupSettingsButton)
            val form = latestDialog()
            form.type(R.id.hostInput, "localhost")
            form.type(R.id.portInput, ftp.port.toString())
            form.type(R.id.usernameInput, "backup")
            form.type(R.id.passwordInput, "secret")
            // Saving only stores the connection; the summary line with host and port confirms that
            // it was stored.
            form.press(AlertDialog.BUTTON_POSITIVE)
            waitUntil { text(R.id.backupSummary).contains("FTP: localhost:${ftp.port}") }

            click(R.id.testFtpBackupButton)
            // The connection test and the upload each end in a dialog showing USPESNO. Passing the
            // earlier dialog makes the second wait need a new one.
            val tested = awaitDialog(form, "USPESNO")
            assertTrue(tested.texts().any { it.startsWith("FTP povezava je uspesna.") })
            click(R.id.uploadFtpBackupButton)
            awaitDialog(tested, "USPESNO")
            // The upload lands under the tax number saved above, two folders deeper, and exactly
            // one file must be there.
            val uploaded = File(ftp.home, "12345679/DEMOBP/POS1").listFiles()!!.single()
            // The uploaded file is the JSON backup, recognised by its productGridColumns key.
            assertTrue(uploaded.readText().contains("\"productGridColumns\""))
            assertTrue(text(R.id.backupSummary).contains("Zadnji FTP backup: USPESNO"))
        } finally {
            ftp.close()
            // The home folder is deleted after the server is closed, so later runs start empty.
            ftp.home.deleteRecursively()
        }
    }

    @Test
    fun anAppUpdateIsDownloadedCheckedAndHandedToTheInstallerOnceInstallsAreAllowed() = AppUpdateStandIn().start().use {
        // Installs from unknown sources are not allowed at first, so the update flow must ask for
        // that permission before it can install.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        openAdmin()
        click(R.id.checkAppUpdateButton)
        val ask = waitFor { latestDialog().takeIf { it.texts().contains("Dovoli namestitev") } }
        val apk = File(activity.cacheDir, "updates/mpos-2.apk")
        assertArrayEquals(File("stubs/apk-updates/2.apk").readBytes(), apk.readBytes())

        ask.press(AlertDialog.BUTTON_POSITIVE)
        // Confirming opens the system screen for unknown app sources through an intent started for
        // a result.
        val settingsScreen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsScreen.intent.action)
        // The permission is granted before the result is delivered, so when the screen handles the
        // result it finds installs allowed and goes on to the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, Intent())
        idle()
        // Started intents are drained until one with ACTION_VIEW appears, and the others are
        // dropped. waitFor repeats this until the installer intent has been sent.
        val installer = waitFor { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a content Uri for the APK from the app's file provider, with read
        // permission granted, not a file path.
        assertEquals("content://si.fenrelor.next.fileprovider/updates/mpos-2.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anUpdateThatIsNotNewerOrDisagreesWithItsHeaderIsNotInstalled() {
        val folder = Files.createTempDirectory("apk").toFile()
        // Installs are allowed from the start, so any refusal below comes from the version checks
        // alone.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        openAdmin()
        // The same version as the installed one (1): nothing to do.
        File("stubs/apk-updates/2.apk").copyTo(File(folder, "1.apk"))
        AppUpdateStandIn(folder).start().use {
            click(R.id.checkAppUpdateButton)
            // The update check ends in a toast here, and no installer is started.
            waitUntil { ShadowToast.getTextOfLatestToast() == "Aplikacija je že posodobljena." }
        }
        // The header says 3, the archive is version 2.
        File("stubs/apk-updates/2.apk").copyTo(File(folder, "3.apk"))
        AppUpdateStandIn(folder).start().use {
            click(R.id.checkAppUpdateButton)
            // The check ends in a dialog about the mismatch, and no installer is started.
            waitFor { latestDialog().takeIf { it.texts().contains("Različica prenesenega APK-ja se ne ujema s podatki strežnika.") } }
        }
        // Neither case started the installer or any other activity.
        assertTrue(shadowOf(activity).nextStartedActivity == null)
        folder.deleteRecursively()
    }

    /**
     * Each reader fetches the current settings once, blocking the test thread.
     */
    private fun settings() = runBlocking { repository.getBusinessSettings() }
    private fun printerSettings() = runBlocking { repository.getPrinterSettings() }
    private fun text(id: Int) = activity.textOf(id)
    private fun click(id: Int) = activity.click(id)
    /**
     * Advances the main looper's clock by 20 ms and runs what falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    /**
     * Allows 30 seconds, twice idleUntil's default, and adds a 20 ms clock advance to every round
     * so delayed posts also run.
     */
    private fun waitUntil(condition: () -> Boolean) = idleUntil(30_000) { idle(); condition() }

    /** Lets the main looper and the background work (Room, sockets) run until [value] gives a result. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // The value is captured inside the condition, so the call that passed the check is the one
        // returned and value is not called again.
        var found: T? = null
        waitUntil { value().also { found = it } != null }
        return found!!
    }

    /**
     * The most recently shown dialog; each new form, prompt or result dialog replaces the previous
     * one here.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The first dialog shown after [previous] that shows [text]. */
    private fun awaitDialog(previous: Dialog?, text: String): AlertDialog =
        waitFor { latestDialog().takeIf { it !== previous && it.texts().contains(text) } }

    /**
     * The texts of every TextView in the dialog, buttons and input fields included, since both are
     * TextView subclasses.
     */
    private fun AlertDialog.texts(): List<String> =
        window!!.decorView.allViews().filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /**
     * All views under this one in depth-first order: the view itself first, then each child's
     * subtree.
     */
    private fun View.allViews(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.allViews() } ?: emptySequence())

    private fun AlertDialog.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun AlertDialog.text(id: Int) = findViewById<EditText>(id)!!.text.toString()

    /**
     * Presses a dialog button, then idles so the work of its handler runs.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /** Types into the dialog's only field (password and code prompts) and confirms. */
    private fun AlertDialog.enterText(text: String) {
        window!!.decorView.allViews().filterIsInstance<EditText>().single().setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Password prompts are single-field dialogs as well.
     */
    private fun AlertDialog.enterPassword(password: String) = enterText(password)

    /**
     * Idles so the launch requested by the click is recorded, answers it with RESULT_OK and
     * result, then idles so the screen handles the answer.
     */
    private fun answerStartedActivity(result: Intent) {
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }
}
