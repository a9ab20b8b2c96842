/*
 * Prints a closed order's rendered receipt, or plain report text, on the device's built-in Sunmi
 * printer through the printerx line API, and returns a ReceiptPrintResult that carries the text
 * preview. Both public entry points fail early when no profile is given. Otherwise they switch to
 * the main dispatcher and run one sequence: obtain the printer within 8 seconds and check its
 * status. Then queue every line, add an optional QR code for receipts, feed the paper out and wait
 * up to 10 seconds for the print callback. The SDK instance is destroyed once printing ends or is
 * refused.
 */
package si.fenrelor.next.printing

import android.content.Context
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.ReceiptCopyInfo
import si.fenrelor.next.core.printer.PrinterConnectionType
import si.fenrelor.next.core.printer.PrinterProfile
import si.fenrelor.next.core.printer.ReceiptPrintResult
import si.fenrelor.next.core.printer.ReceiptPrintStatus
import si.fenrelor.next.core.printer.ReceiptPrinter
import si.fenrelor.next.core.printer.ReceiptRenderer
import si.fenrelor.next.ui.receipt.buildReceiptQrContent

/**
 * Keeps only the application context, so a passed Activity is not retained. The renderer turns an
 * order into the exact text that is both printed and returned as the preview.
 */
class SunmiReceiptPrinter(
    context: Context,
    private val renderer: ReceiptRenderer = ReceiptRenderer()
) : ReceiptPrinter {

    private val appContext = context.applicationContext

    override suspend fun print(
        order: ClosedOrder,
        profile: PrinterProfile?,
        businessSettings: BusinessSettings?,
        copyInfo: ReceiptCopyInfo?,
        qrContent: String?
    ): ReceiptPrintResult {
        // Without a profile nothing is sent to the printer, but the order is still rendered with
        // fallbackProfile so the caller gets a usable preview alongside the FAILED status.
        if (profile == null) {
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Sunmi tiskalnik ni konfiguriran.",
                preview = renderer.render(order, fallbackProfile(), businessSettings, copyInfo)
            )
        }
        // Rendered once before printing so the same text is printed and also kept in the failure
        // result below.
        val preview = renderer.render(order, profile, businessSettings, copyInfo)
        // Any throwable becomes a FAILED result, including a timeout from either withTimeout and a
        // non-zero print result code, and the rendered preview is kept. A cancelled caller stops.
        return runCatching {
            // Runs the SDK calls on the main thread, without a redispatch when the caller is
            // already there.
            withContext(Dispatchers.Main.immediate) {
                printReceipt(preview, qrContent, order)
            }
        }.getOrElse { throwable ->
            coroutineContext.ensureActive()
            ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = throwable.message ?: "SUNMI tisk ni uspel.",
                preview = preview
            )
        }
    }

    override suspend fun printText(
        text: String,
        profile: PrinterProfile?
    ): ReceiptPrintResult {
        // Report text needs no rendering, so it is returned unchanged as the preview.
        if (profile == null) {
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "Sunmi tiskalnik ni konfiguriran.",
                preview = text
            )
        }
        return runCatching {
            withContext(Dispatchers.Main.immediate) {
                printReport(text)
            }
        }.getOrElse { throwable ->
            coroutineContext.ensureActive()
            ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = throwable.message ?: "SUNMI tisk porocila ni uspel.",
                preview = text
            )
        }
    }

    private suspend fun printReceipt(
        preview: String,
        qrContent: String?,
        order: ClosedOrder?
    ): ReceiptPrintResult {
        val printerSdk = PrinterSdk.getInstance()
        // A printer that never reports back makes withTimeout throw, which print turns into a
        // FAILED result; obtainPrinter's cancellation handler destroys the SDK in that case.
        val printer = withTimeout(8_000L) { printerSdk.obtainPrinter() }
        // If the status query throws, status is null and printing goes ahead as if the printer
        // were ready.
        val status = runCatching { printer.queryApi().status }.getOrNull()
        // READY and any status whose name starts with WARN let printing proceed. Any other value
        // destroys the SDK and returns FAILED with the status name in the message.
        if (status != null && status != Status.READY && !status.name.startsWith("WARN")) {
            printerSdk.destroy()
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "SUNMI tiskalnik ni pripravljen: ${status.name}",
                preview = preview
            )
        }

        return try {
            val lineApi = printer.lineApi()
            // Transaction mode pairs with printTrans inside awaitPrintResult, which reports the
            // job's result code through a callback.
            lineApi.enableTransMode(true)
            lineApi.initLine(
                BaseStyle.getStyle().setAlign(Align.LEFT)
            )
            val textStyle = TextStyle.getStyle()
                .setAlign(Align.LEFT)
            // Built once per job and reused for every emphasized line, since it reflects over the
            // style class each time it is called.
            val emphasizedTextStyle = emphasizedStyle()

            // lines() splits on \n, \r\n and \r, and each line gets its own \n. For example,
            // "A\nB\n" yields "A", "B" and "", so three lines are printed, the last one blank.
            preview.lines().forEach { line ->
                lineApi.printText(
                    "${line}\n",
                    if (line.shouldEmphasize()) emphasizedTextStyle else textStyle
                )
            }

            (qrContent ?: order?.receiptQrPayload())?.let { qr ->
                lineApi.printText(
                    "\n",
                    textStyle
                )
                // An explicit qrContent takes precedence over the order's own payload. When both
                // are null the blank spacer and the QR code are skipped. The code is centered with
                // a dot size of 4.
                val qrStyle = QrStyle.getStyle()
                    .setAlign(Align.CENTER)
                    .setDot(4)
                lineApi.printQrCode(qr, qrStyle)
            }

            // The paper is fed out before the job result is awaited. A result that arrives later
            // than 10 seconds becomes a timeout failure in print.
            lineApi.autoOut()
            val resultMessage = withTimeout(10_000L) {
                lineApi.awaitPrintResult()
            }

            ReceiptPrintResult(
                status = ReceiptPrintStatus.PRINTED,
                message = resultMessage.ifBlank { "Racun je natisnjen na SUNMI tiskalniku." },
                preview = preview
            )
        } finally {
            // Runs on success, on a timeout and on a non-zero result code alike, so the SDK is
            // destroyed however the job ends.
            printerSdk.destroy()
        }
    }

    /**
     * Same sequence as printReceipt without the QR step, using report wording in its messages.
     */
    private suspend fun printReport(text: String): ReceiptPrintResult {
        val printerSdk = PrinterSdk.getInstance()
        val printer = withTimeout(8_000L) { printerSdk.obtainPrinter() }
        val status = runCatching { printer.queryApi().status }.getOrNull()
        if (status != null && status != Status.READY && !status.name.startsWith("WARN")) {
            printerSdk.destroy()
            return ReceiptPrintResult(
                status = ReceiptPrintStatus.FAILED,
                message = "SUNMI tiskalnik ni pripravljen: ${status.name}",
                preview = text
            )
        }

        return try {
            val lineApi = printer.lineApi()
            lineApi.enableTransMode(true)
            lineApi.initLine(
                BaseStyle.getStyle().setAlign(Align.LEFT)
            )
            val textStyle = TextStyle.getStyle()
                .setAlign(Align.LEFT)
            val emphasizedTextStyle = emphasizedStyle()

            text.lines().forEach { line ->
                lineApi.printText(
                    "${line}\n",
                    if (line.shouldEmphasize()) emphasizedTextStyle else textStyle
                )
            }

            lineApi.autoOut()
            val resultMessage = withTimeout(10_000L) {
                lineApi.awaitPrintResult()
            }

            ReceiptPrintResult(
                status = ReceiptPrintStatus.PRINTED,
                message = resultMessage.ifBlank { "Porocilo je natisnjeno na SUNMI tiskalniku." },
                preview = text
            )
        } finally {
            printerSdk.destroy()
        }
    }

    /**
     * Either listener callback may deliver the printer; the resolved flag lets only the first one
     * resume. An empty printer list is ignored, leaving the wait to the caller's timeout. A
     * synchronous throw from getPrinter fails the wait at once, and cancellation destroys the SDK.
     */
    private suspend fun PrinterSdk.obtainPrinter(): PrinterSdk.Printer {
        return suspendCancellableCoroutine { continuation ->
            val resolved = AtomicBoolean(false)
            val listener = object : PrinterSdk.PrinterListen {
                override fun onDefPrinter(printer: PrinterSdk.Printer) {
                    if (resolved.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(printer)
                    }
                }

                override fun onPrinters(printers: MutableList<PrinterSdk.Printer>) {
                    val printer = printers.firstOrNull() ?: return
                    if (resolved.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(printer)
                    }
                }
            }

            runCatching { getPrinter(appContext, listener) }
                .onFailure { throwable ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(throwable)
                    }
                }

            continuation.invokeOnCancellation {
                runCatching { destroy() }
            }
        }
    }

    /**
     * The continuation is resumed once from the SDK callback: code 0 gives the message, or a
     * default text, and any other code throws. For example, code 3 with a null message fails with
     * "SUNMI tisk ni uspel. Koda: 3". Callbacks after cancellation are ignored.
     */
    private suspend fun LineApi.awaitPrintResult(): String {
        return suspendCancellableCoroutine { continuation ->
            printTrans(object : PrintResult() {
                override fun onResult(resultCode: Int, message: String?) {
                    if (!continuation.isActive) return
                    if (resultCode == 0) {
                        continuation.resume(message ?: "Racun je natisnjen.")
                    } else {
                        continuation.resumeWithException(
                            IllegalStateException(message ?: "SUNMI tisk ni uspel. Koda: $resultCode")
                        )
                    }
                }
            })
        }
    }

    /**
     * Used only to render a preview when no profile is configured, laid out for 32 characters per
     * line.
     */
    private fun fallbackProfile(): PrinterProfile =
        PrinterProfile(
            name = "Sunmi",
            connectionType = PrinterConnectionType.SUNMI_INTERNAL,
            address = "sunmi://internal",
            lineWidth = 32
        )

    // Applies whichever bold setter the style class offers, looked up reflectively.
    private fun emphasizedStyle(): TextStyle {
        val style = TextStyle.getStyle().setAlign(Align.LEFT)
        // Each setter lookup is wrapped separately, so an absent method or a failing invoke leaves
        // the style unchanged. Both setters are applied if both exist.
        runCatching {
            style.javaClass.methods.firstOrNull {
                // Matches only a one-argument overload taking a primitive boolean; a boxed Boolean
                // parameter would not match.
                it.name == "setBold" && it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType!!))
            }?.invoke(style, true)
        }
        runCatching {
            style.javaClass.methods.firstOrNull {
                it.name == "setFakeBoldText" && it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType!!))
            }?.invoke(style, true)
        }
        return style
    }

    private fun String.shouldEmphasize(): Boolean {
        // A case-sensitive prefix test, so only lines that begin exactly with this text are
        // emphasized.
        return startsWith("Za placilo")
    }

    private fun ClosedOrder.receiptQrPayload(): String? {
        // A null result here means no QR code is printed unless the caller supplied one.
        return buildReceiptQrContent(this)
    }
}
