package si.fenrelor.next.ui.admin

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.fenrelor.next.databinding.DialogAdminCardTerminalSettingsBinding

internal suspend fun AdminFragment.showCardTerminalTestResult(
    dialogBinding: DialogAdminCardTerminalSettingsBinding,
    ipAddress: String,
    port: Int?,
) {
    // Runs the test on the IO dispatcher, then resumes on the caller's dispatcher, which must
    // allow view access for the next lines.
    val result = withContext(Dispatchers.IO) {
        testCardTerminal(ipAddress = ipAddress, port = port)
    }
    dialogBinding.testCardTerminalButton.isEnabled = true
    MaterialAlertDialogBuilder(requireContext())
        .setTitle(if (result.success) "Povezava uspela" else "Povezava ni uspela")
        .setMessage(result.message)
        .setPositiveButton("V redu", null)
        .show()
}
