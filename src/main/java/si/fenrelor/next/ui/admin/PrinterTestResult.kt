package si.fenrelor.next.ui.admin

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.printer.ReceiptPrintStatus
import si.fenrelor.next.databinding.DialogAdminPrinterSettingsBinding

internal suspend fun AdminFragment.showPrinterTestResult(
    dialogBinding: DialogAdminPrinterSettingsBinding,
    testSettings: PrinterSettings,
) {
    // Printing runs on IO, and the button and dialog are updated after resuming on the caller's
    // dispatcher.
    val result = withContext(Dispatchers.IO) {
        printTestReceipt(testSettings)
    }
    dialogBinding.testPrinterButton.isEnabled = true
    MaterialAlertDialogBuilder(requireContext())
        .setTitle(
            when (result.status) {
                ReceiptPrintStatus.PRINTED -> "Test tisk uspel"
                ReceiptPrintStatus.SKIPPED -> "Predogled pripravljen"
                ReceiptPrintStatus.FAILED -> "Test tisk ni uspel"
            },
        )
        .setMessage(result.message)
        .setPositiveButton("V redu", null)
        .show()
}
