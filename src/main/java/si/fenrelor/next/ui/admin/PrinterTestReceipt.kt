package si.fenrelor.next.ui.admin

import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.printer.ReceiptPrintResult

internal suspend fun AdminFragment.printTestReceipt(testSettings: PrinterSettings): ReceiptPrintResult {
    // The profile and printer come from the test settings being tried, while business settings
    // come from the current state.
    val resolvedPrinter = appContainer.printerProfile(testSettings)
    val receiptPrinter = appContainer.receiptPrinter(testSettings)
    val receiptOrder = buildPrinterTestOrder()
    return receiptPrinter.print(
        order = receiptOrder,
        printerSettings = resolvedPrinter,
        businessSettings = currentState.settings,
        fiscalInfo = null,
    )
}
