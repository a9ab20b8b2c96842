/*
 * Builds print results without contacting any device: each call returns status SKIPPED and carries
 * its output in the preview string. A closed order is turned into text by the ReceiptRenderer,
 * while printText passes the given text through as it is. When no profile is supplied, a built-in
 * preview profile is used instead.
 */
package si.fenrelor.next.core.printer

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.ReceiptCopyInfo

class PreviewReceiptPrinter(
    private val renderer: ReceiptRenderer = ReceiptRenderer()
) : ReceiptPrinter {
    override suspend fun print(
        order: ClosedOrder,
        profile: PrinterProfile?,
        businessSettings: BusinessSettings?,
        copyInfo: ReceiptCopyInfo?,
        qrContent: String?
    ): ReceiptPrintResult {
        // The fallback profile keeps PrinterProfile's defaults, so rendering gets a 42-column line
        // width.
        val target = profile ?: PrinterProfile("Preview Printer", PrinterConnectionType.PREVIEW, "preview://receipt")
        val preview = renderer.render(order, target, businessSettings, copyInfo)
        return ReceiptPrintResult(
            status = ReceiptPrintStatus.SKIPPED,
            message = "Predogled racuna pripravljen za ${target.name}.",
            preview = preview
        )
    }

    /**
     * The profile only supplies the name used in the message; the text is returned unchanged as
     * the preview.
     */
    override suspend fun printText(text: String, profile: PrinterProfile?): ReceiptPrintResult {
        val target = profile ?: PrinterProfile("Preview Printer", PrinterConnectionType.PREVIEW, "preview://receipt")
        return ReceiptPrintResult(
            status = ReceiptPrintStatus.SKIPPED,
            message = "Predogled porocila pripravljen za ${target.name}.",
            preview = text
        )
    }
}
