/*
 * Contract for receipt output: print handles a closed order with optional settings, copy info and
 * QR content, and printText handles prepared text. Both suspend and report through
 * ReceiptPrintResult.
 */
package si.fenrelor.next.core.printer

import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.ReceiptCopyInfo

interface ReceiptPrinter {
    suspend fun print(
        order: ClosedOrder,
        profile: PrinterProfile?,
        businessSettings: BusinessSettings? = null,
        copyInfo: ReceiptCopyInfo? = null,
        qrContent: String? = null
    ): ReceiptPrintResult

    suspend fun printText(
        text: String,
        profile: PrinterProfile?
    ): ReceiptPrintResult
}
