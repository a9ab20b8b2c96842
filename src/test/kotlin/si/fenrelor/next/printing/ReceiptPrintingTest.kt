/*
 * Prints the sample order through the printer the app container picks for each PrinterSettings
 * mode. PREVIEW only returns the rendered text, ESC_POS_LAN writes a byte job to EscPosLanPrinter
 * over a socket, and SUNMI goes through the PrinterSdk built-in printer, whose recorded lines and
 * QR codes the tests read. Each path returns a ReceiptPrintResult whose preview is compared with
 * rendered. Receipts carry the FURS QR built from the order; plain text reports carry none.
 */
package si.fenrelor.next.printing

import android.content.Context
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Status
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.printer.ReceiptPrintResult
import si.fenrelor.next.core.printer.ReceiptPrintStatus
import si.fenrelor.next.core.printer.buildEscPosQrCommands
import si.fenrelor.next.ui.receipt.buildReceiptQrContent
import stubs.printer.EscPosLanPrinter

@RunWith(RobolectricTestRunner::class)
class ReceiptPrintingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val lanPrinter = EscPosLanPrinter()
    /**
     * The built-in printer is shared across tests, so resetSunmi clears its records and sets it
     * READY before each one.
     */
    private val sunmi = PrinterSdk.builtInPrinter

    // The printer and its profile as the app's container selects them for the printer settings.
    private val appContainer = (context as CashRegisterApplication).appContainer
    private val renderer = appContainer.receiptRenderer

    /**
     * Mutable, so a test can point later prints at a port where nothing listens.
     */
    private var printerPort = lanPrinter.port
    private fun printerSettings(mode: String) = PrinterSettings(mode, "Blagajna", "127.0.0.1", printerPort, 32, true)

    /** Prints as the POS screen does after checkout: QR content from the order when QR is enabled. */
    private fun print(mode: String, order: ClosedOrder = sampleOrder(), qrContent: String? = buildReceiptQrContent(order)): ReceiptPrintResult {
        val settings = printerSettings(mode)
        // qrContent defaults to the order's QR; passing null still prints the order's QR, as the
        // last test shows.
        return runBlocking { appContainer.receiptPrinter(settings).print(order, appContainer.printerProfile(settings), settings(), qrContent = qrContent) }
    }

    private fun printText(mode: String, text: String): ReceiptPrintResult {
        val settings = printerSettings(mode)
        return runBlocking { appContainer.receiptPrinter(settings).printText(text, appContainer.printerProfile(settings)) }
    }

    /**
     * Recomputed on every read, always with the ESC_POS_LAN profile, whatever mode the test prints
     * in.
     */
    private val rendered get() = renderer.render(sampleOrder(), appContainer.printerProfile(printerSettings("ESC_POS_LAN")), settings())
    /**
     * The QR digits that FursQrPayloadTest expects from the same ZOI, tax number and close time.
     */
    private val qr = "214933908099603316458134831733103562640123456782612162115309"

    /**
     * The expected job: fixed opening bytes, the text as UTF-8 followed by one byte, any QR
     * commands, then fixed closing bytes.
     */
    private fun escPos(text: String, qrBytes: ByteArray = byteArrayOf()) =
        byteArrayOf(0x1B, 0x40) + text.toByteArray(Charsets.UTF_8) + 0x0A + qrBytes + byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00)

    @Before
    fun resetSunmi() {
        sunmi.printedLines.clear()
        sunmi.printedQrCodes.clear()
        sunmi.status = Status.READY
    }

    @After
    fun stopLanPrinter() = lanPrinter.close()

    @Test
    fun previewModeGivesTheReceiptTextBack() {
        // PREVIEW prints nothing and reports SKIPPED, but still returns the text.
        val result = print("PREVIEW")
        assertEquals(ReceiptPrintStatus.SKIPPED, result.status)
        assertEquals(rendered, result.preview)
    }

    @Test
    fun escPosLanSendsTheReceiptWithTheFursQrAndFailsWhenNothingListens() {
        val result = print("ESC_POS_LAN")
        assertEquals(ReceiptPrintStatus.PRINTED, result.status)
        assertEquals(rendered, result.preview)
        // nextJob gives the bytes of the job the LAN printer received.
        assertArrayEquals(escPos(rendered, buildEscPosQrCommands(qr)), lanPrinter.nextJob())

        // Nothing listens on port 1 (a just-closed ephemeral port may be reached by the connecting socket itself).
        printerPort = 1
        // On a refused connection the result is FAILED, names the host, port and exception, and
        // still carries the preview.
        val failed = print("ESC_POS_LAN")
        assertEquals(ReceiptPrintStatus.FAILED, failed.status)
        assertTrue(failed.message, failed.message.startsWith("Povezava na 127.0.0.1:1 ni uspela (ConnectException"))
        assertEquals(rendered, failed.preview)
    }

    @Test
    fun sunmiPrintsTheLinesAndQrThroughTheSdk() {
        val result = print("SUNMI")
        assertEquals(ReceiptPrintStatus.PRINTED, result.status)
        assertEquals(rendered, result.preview)
        // The SDK receives each rendered line plus one trailing empty line; the text report below
        // gets no such extra line.
        assertEquals(rendered.lines() + "", sunmi.printedLines)
        assertEquals(listOf(qr), sunmi.printedQrCodes)
    }

    @Test
    fun printTextSendsAPlainReportWithoutQr() {
        // The report includes a euro sign, which goes into the LAN job as UTF-8 bytes.
        val report = "Promet 16.12.2026\nRacunov: 2\nZa placilo 14.40 €"
        assertEquals(ReceiptPrintStatus.PRINTED, printText("ESC_POS_LAN", report).status)
        assertArrayEquals(escPos(report), lanPrinter.nextJob())

        assertEquals(ReceiptPrintStatus.PRINTED, printText("SUNMI", report).status)
        assertEquals(report.lines(), sunmi.printedLines)
        assertEquals(emptyList<String>(), sunmi.printedQrCodes)
    }

    @Test
    fun sunmiRefusesWhenNotReadyAndTakesTheOrderQrWhenNoneIsGiven() {
        // A status other than READY is refused before anything prints, and the message names that
        // status.
        sunmi.status = Status.ERR_PAPER_OUT
        val refused = print("SUNMI")
        assertEquals(ReceiptPrintStatus.FAILED, refused.status)
        assertEquals("SUNMI tiskalnik ni pripravljen: ERR_PAPER_OUT", refused.message)
        assertEquals(emptyList<String>(), sunmi.printedLines)

        sunmi.status = Status.READY
        // With qrContent null the printed QR is still the order's own.
        assertEquals(ReceiptPrintStatus.PRINTED, print("SUNMI", qrContent = null).status)
        assertEquals(listOf(qr), sunmi.printedQrCodes)
    }
}
