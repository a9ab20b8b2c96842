package si.fenrelor.next.ui.admin

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.databinding.DialogAdminFursSettingsBinding
import si.fenrelor.next.databinding.DialogAdminOtherSettingsBinding

class AdminFragment : Fragment() {

    private var currentState: AdminUiState = AdminUiState()
    private var lastPremiseSubmissionStatus: String? = null

    /**
     * An Instant has no calendar fields of its own, so the formatter needs a zone. Dates are taken
     * in the device's current zone.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())

    private companion object

    private fun showOtherSettingsDialog(existing: BusinessSettings) {
        val dialogBinding = DialogAdminOtherSettingsBinding.inflate(layoutInflater)
        dialogBinding.receiptPreviewSwitch.isChecked = existing.receiptPreviewBeforePrintEnabled
        dialogBinding.receiptQrSwitch.isChecked = existing.receiptQrEnabled
        dialogBinding.stornoSwitch.isChecked = existing.stornoEnabled
        dialogBinding.autoFiscalRetrySwitch.isChecked = existing.autoFiscalRetryEnabled
        dialogBinding.otherActionsButtonSwitch.isChecked = existing.otherActionsButtonEnabled
        dialogBinding.productGridColumnsInput.setText(existing.productGridColumns.toString())
        dialogBinding.productGridRowsInput.setText(existing.productGridRows.toString())
        // Outside PRODUCTION the switch always starts off, whatever backofficeSyncEnabled holds.
        dialogBinding.backofficeSyncSwitch.isChecked = existing.fursEnvironment == "PRODUCTION" && existing.backofficeSyncEnabled
        dialogBinding.backofficeSyncSwitch.isEnabled = existing.fursEnvironment == "PRODUCTION"
        dialogBinding.backofficeBaseUrlInput.setText(existing.backofficeBaseUrl.orEmpty())
        dialogBinding.backofficeEmailInput.setText(existing.backofficeEmail.orEmpty())
        // A device account locks the switch and all three backoffice inputs for this dialog.
        val hasDeviceAccount = BackofficeDefaults.isDeviceAccount(existing.backofficeEmail)
        dialogBinding.backofficeSyncHint.text = when {
            existing.fursEnvironment != "PRODUCTION" ->
                "V demo okolju je sinhronizacija izklopljena."
            hasDeviceAccount ->
                "Sinhronizacija je samodejno vklopljena za aktivirano napravo."
            else ->
                "Sinhronizacija deluje v produkciji z namenskim računom naprave in HTTPS povezavo."
        }
        // With a device account the stored password is never put into the field, so saving sends
        // an empty string for it.
        dialogBinding.backofficePasswordInput.setText(
            if (hasDeviceAccount) "" else existing.backofficePassword.orEmpty(),
        )
        dialogBinding.backofficeBaseUrlInput.isEnabled = !hasDeviceAccount
        dialogBinding.backofficeEmailInput.isEnabled = !hasDeviceAccount
        dialogBinding.backofficePasswordInput.isEnabled = !hasDeviceAccount
        if (hasDeviceAccount) {
            dialogBinding.backofficeSyncSwitch.isEnabled = false
        }
        // The PIN field always starts empty and the current PIN is never shown.
        dialogBinding.appAccessPinInput.setText("")

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Ostale nastavitve")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveOtherSettings(
                    previewEnabled = dialogBinding.receiptPreviewSwitch.isChecked,
                    receiptQrEnabled = dialogBinding.receiptQrSwitch.isChecked,
                    stornoEnabled = dialogBinding.stornoSwitch.isChecked,
                    autoFiscalRetryEnabled = dialogBinding.autoFiscalRetrySwitch.isChecked,
                    otherActionsButtonEnabled = dialogBinding.otherActionsButtonSwitch.isChecked,
                    productGridColumnsText = dialogBinding.productGridColumnsInput.text?.toString().orEmpty(),
                    productGridRowsText = dialogBinding.productGridRowsInput.text?.toString().orEmpty(),
                    backofficeSyncEnabled = dialogBinding.backofficeSyncSwitch.isChecked,
                    backofficeBaseUrlText = dialogBinding.backofficeBaseUrlInput.text?.toString(),
                    backofficeEmailText = dialogBinding.backofficeEmailInput.text?.toString(),
                    backofficePasswordText = dialogBinding.backofficePasswordInput.text?.toString(),
                    appAccessPinText = dialogBinding.appAccessPinInput.text?.toString(),
                )
            }
            .show()
    }

    private fun showDeviceActivationDialog() {
        val codeInput = EditText(requireContext()).apply {
            hint = "8-mestna koda"
            // CAP_CHARACTERS only asks the keyboard for capitals. Pasted lowercase text stays as
            // it is.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // LengthFilter only caps input at 8 characters. Shorter codes still reach
            // activateDevice unchecked.
            filters = arrayOf(InputFilter.LengthFilter(8))
            setSingleLine(true)
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Povezi napravo s pisarno")
            .setMessage("V pisarni odpri podjetje in izberi Aktiviraj napravo. Koda velja 15 minut in samo za to podjetje.")
            .setView(codeInput)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Aktiviraj") { _, _ ->
                viewModel.activateDevice(codeInput.text?.toString().orEmpty())
            }
            .show()
    }

    private fun showSetupPackageImportDialog() {
        val codeInput = EditText(requireContext()).apply {
            hint = "6-mestna koda iz pisarne"
            inputType = InputType.TYPE_CLASS_NUMBER
            // TYPE_CLASS_NUMBER and the length cap only shape what the keyboard offers. Pasted
            // text can still be shorter or hold other characters, so the exact check happens on
            // save.
            filters = arrayOf(InputFilter.LengthFilter(6))
            setSingleLine(true)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Prevzemi podatke iz pisarne")
            .setMessage("Vnesi kodo, ki jo je pisarna pripravila za ta terminal. Uvoz zamenja glavo podjetja, podatke prostora in blagajne, davčne stopnje, skupine ter artikle. Če terminal že vsebuje račune (tudi odprte), se uvoz ustavi. Stranke, uporabniki, plačilni načini, PIN, certifikat in tiskalnik ostanejo na napravi.")
            .setView(codeInput)
            .setNegativeButton("Prekliči", null)
            .setPositiveButton("Prevzemi") { _, _ ->
                val code = codeInput.text?.toString().orEmpty()
                // Exactly six digits are required. The button still closes the dialog, so on a
                // wrong code the user has to open it again.
                if (!code.matches(Regex("""\d{6}"""))) {
                    Toast.makeText(requireContext(), "Vnesi 6-mestno kodo.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                importSetupPackage(code)
            }
            .show()
    }

    private fun importSetupPackage(code: String) {
        val progress = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Prevzem podatkov")
            .setMessage("Povezujem se s pisarno in preverjam paket ...")
            .setCancelable(false)
            .create()
        progress.show()
        // The coroutine runs in the view's lifecycle scope and is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            importSetupPackageInBackground(progress, code)
        }
    }

    private fun updateRealEstateInputs(dialogBinding: DialogAdminFursSettingsBinding, enabled: Boolean) {
        listOf(
            dialogBinding.premiseStreetInput,
            dialogBinding.premiseHouseNumberInput,
            dialogBinding.premiseCommunityInput,
            dialogBinding.premisePostalCodeInput,
            dialogBinding.premiseCityInput,
            dialogBinding.cadastralMunicipalityInput,
            dialogBinding.buildingNumberInput,
            dialogBinding.buildingPartNumberInput,
        ).forEach { input ->
            input.isEnabled = enabled
            // Disabled inputs are also dimmed to half opacity so the locked state is visible.
            input.alpha = if (enabled) 1f else 0.5f
        }
    }

    private fun prepareBusinessPremiseRegistration() {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                // Building and submitting the premise runs on the IO dispatcher. The callbacks
                // below run back on the main thread to touch views.
                withContext(Dispatchers.IO) {
                    viewModel.createAndSubmitFursBusinessPremise()
                }
            }.onFailure { throwable ->
                lastPremiseSubmissionStatus = "Zadnja prijava: NEUSPESNO"
                // The summary is refreshed right away rather than waiting for the next state
                // update.
                binding.fursSummary.text = buildFursSummary(
                    currentState.settings,
                    lastPremiseSubmissionStatus ?: "Zadnja prijava: NEUSPESNO",
                )
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("NEUSPESNO")
                    .setMessage(throwable.message ?: "Prijave poslovnega prostora ni bilo mogoce poslati na FURS.")
                    .setPositiveButton("V redu", null)
                    .show()
            }.onSuccess { prepared ->
                val success = prepared.submission.success
                // The status text only follows submission.success. A submission that returns but
                // is rejected is shown the same way as a thrown failure.
                lastPremiseSubmissionStatus = if (success) {
                    "Zadnja prijava: USPESNO"
                } else {
                    "Zadnja prijava: NEUSPESNO"
                }
                binding.fursSummary.text = buildFursSummary(
                    currentState.settings,
                    lastPremiseSubmissionStatus ?: "Zadnja prijava: NEUSPESNO",
                )
                Toast.makeText(
                    requireContext(),
                    if (success) {
                        "Prijava poslovnega prostora je uspela."
                    } else {
                        "Prijava poslovnega prostora ni uspela."
                    },
                    Toast.LENGTH_LONG,
                ).show()
                // filterNotNull drops the error code and error message lines when the response has
                // none.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(if (success) "USPESNO" else "NEUSPESNO")
                    .setMessage(
                        listOf(
                            "Status: ${if (success) "USPESNO" else "NEUSPESNO"}",
                            "MessageID: ${prepared.submission.messageId}",
                            "Certifikat: ${prepared.preview.certificateInfo.alias}",
                            prepared.submission.errorCode?.let { "Napaka: $it" },
                            prepared.submission.errorMessage,
                            "XML: ${prepared.xmlFilePath}",
                            "JSON zahteva: ${prepared.requestJsonFilePath}",
                            "JSON odgovor: ${prepared.responseJsonFilePath}",
                            "Dekodiran odgovor: ${prepared.decodedResponseFilePath}",
                        )
                            .filterNotNull()
                            .joinToString("\n"),
                    )
                    .setPositiveButton("V redu", null)
                    .show()
            }
        }
    }

    /**
     * The launcher is registered in a property initializer, which satisfies the rule that
     * registration happen before the fragment is created.
     */
    private val backupExportPicker: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val actualUri = uri ?: return@registerForActivityResult
        viewModel.exportBackup(actualUri)
    }

    private fun startBackupExport() {
        // The suggested name carries only the day, so two exports on the same day get the same
        // suggested name.
        val suggestedName = "modern-pos-backup-${dateFormatter.format(java.time.Instant.now())}.json"
        backupExportPicker.launch(suggestedName)
    }

    private fun checkForAppUpdate() {
        val hostActivity = requireContext()
        // The application context is passed to the background work because it outlives the
        // activity. The progress dialog stays tied to the activity.
        val appContext = hostActivity.applicationContext
        val progress = MaterialAlertDialogBuilder(hostActivity)
            .setTitle("Posodobitev aplikacije")
            .setMessage("Preverjam in prenašam zadnjo različico ...")
            .setCancelable(false)
            .create()
        progress.show()

        viewLifecycleOwner.lifecycleScope.launch {
            checkForAppUpdateInBackground(progress, appContext)
        }
    }
}
