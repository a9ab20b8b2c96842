package si.fenrelor.next.ui.admin

import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.databinding.DialogAdminFursSettingsBinding

class AdminFragment : Fragment() {
    private var activeFursDialogBinding: DialogAdminFursSettingsBinding? = null
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
    /**
     * The picker result writes into whichever dialog is open at the time. If no dialog is open,
     * activeFursDialogBinding is null, the password read below is empty and the field updates do
     * nothing.
     */
    private val certificatePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            val typedPassword = activeFursDialogBinding?.certificatePasswordInput?.text?.toString().orEmpty()
            try {
                val result = certificateInstaller.install(uri, typedPassword)
                activeFursDialogBinding?.certificatePathInput?.setText(result.installedPath)
                // A typed password is replaced by the one the installer reports. With no typed
                // password, the field is left empty rather than keeping any earlier value.
                if (typedPassword.isNotBlank()) {
                    activeFursDialogBinding?.certificatePasswordInput?.setText(result.info.password)
                } else {
                    activeFursDialogBinding?.certificatePasswordInput?.setText("")
                }
                Toast.makeText(
                    requireContext(),
                    "Certifikat ${result.info.alias} velja do ${dateFormatter.format(
                        java.time.Instant.ofEpochMilli(result.info.validToEpochMillis)
                    )}.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (error: Exception) {
                Toast.makeText(
                    requireContext(),
                    error.message ?: "Izbranega certifikata ni mogoče prebrati.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showFursSettingsDialog(existing: BusinessSettings) {
        val dialogBinding = DialogAdminFursSettingsBinding.inflate(layoutInflater)
        activeFursDialogBinding = dialogBinding
        dialogBinding.businessPremiseIdInput.setText(existing.businessPremiseId)
        dialogBinding.electronicDeviceIdInput.setText(existing.electronicDeviceId)
        dialogBinding.premiseStreetInput.setText(existing.premiseStreet ?: "")
        dialogBinding.premiseHouseNumberInput.setText(existing.premiseHouseNumber ?: "")
        // When no community is stored, the field is filled with the city so it does not start
        // empty.
        dialogBinding.premiseCommunityInput.setText(existing.premiseCommunity ?: existing.premiseCity ?: "")
        dialogBinding.premisePostalCodeInput.setText(existing.premisePostalCode ?: "")
        dialogBinding.premiseCityInput.setText(existing.premiseCity ?: "")
        dialogBinding.cadastralMunicipalityInput.setText(existing.cadastralMunicipality ?: "")
        dialogBinding.buildingNumberInput.setText(existing.buildingNumber ?: "")
        dialogBinding.buildingPartNumberInput.setText(existing.buildingPartNumber ?: "")
        dialogBinding.softwareSupplierTaxNumberInput.setText(existing.softwareSupplierTaxNumber)
        dialogBinding.specialNotesInput.setText(existing.specialNotes ?: "")
        dialogBinding.premiseValidFromInput.setText(existing.premiseValidFrom ?: "")
        dialogBinding.premiseClosedAtInput.setText(existing.premiseClosedAt ?: "")
        dialogBinding.invoiceCounterStartInput.setText(existing.invoiceCounterStart.toString())
        dialogBinding.certificatePathInput.setText(existing.certificatePath ?: "")
        dialogBinding.certificatePasswordInput.setText(existing.certificatePassword ?: "")

        // Values and labels are parallel lists. The spinner shows the label, and its position maps
        // back to the value at the same index.
        val premiseTypeValues = listOf("STALNI", "A", "B", "C")
        val premiseTypeLabels = listOf(
            "STALNI",
            "PREMICNI OBJEKT",
            "PREMICNI OBJEKT NA STALNI LOKACIJI",
            "PREMICNI OBJEKT OSTALO"
        )
        dialogBinding.premiseTypeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            premiseTypeLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // indexOf gives -1 for a null or unknown stored value. Coercing to 0 selects the first
        // entry instead of an invalid position.
        dialogBinding.premiseTypeSpinner.setSelection(premiseTypeValues.indexOf(existing.premiseType).coerceAtLeast(0))
        dialogBinding.premiseTypeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                updateRealEstateInputs(dialogBinding, premiseTypeValues.getOrNull(position) == "STALNI")
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        // Applies the real-estate field state right away, without waiting for the listener to
        // report the initial selection.
        updateRealEstateInputs(dialogBinding, existing.premiseType == "STALNI")

        val invoiceNumberingValues = listOf("B", "C")
        val invoiceNumberingLabels = listOf(
            "B - na nivoju naprave",
            "C - na nivoju poslovnega prostora"
        )
        dialogBinding.invoiceNumberingModeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            invoiceNumberingLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        dialogBinding.invoiceNumberingModeSpinner.setSelection(
            invoiceNumberingValues.indexOf(existing.invoiceNumberingMode).coerceAtLeast(0)
        )

        val environmentValues = listOf("TEST", "PRODUCTION")
        dialogBinding.environmentSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            environmentValues
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        dialogBinding.environmentSpinner.setSelection(environmentValues.indexOf(existing.fursEnvironment).coerceAtLeast(0))

        val tlsValues = listOf("TLS_1_2", "TLS_1_3")
        dialogBinding.tlsSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            tlsValues
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        dialogBinding.tlsSpinner.setSelection(tlsValues.indexOf(existing.tlsMode).coerceAtLeast(0))

        dialogBinding.selectCertificateButton.setOnClickListener {
            // Any MIME type is offered. The installer decides whether the chosen file can be read.
            certificatePicker.launch(arrayOf("*/*"))
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("FURS")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .create()
        dialog.show()

        // The positive button gets its listener only after show(), because getButton returns null
        // before that. Replacing the builder's handler means the dialog stays open whenever
        // validation returns early.
        val saveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        saveButton.setOnClickListener {
            val typedPath = dialogBinding.certificatePathInput.text?.toString().orEmpty().trim()
            val storedPath = existing.certificatePath.orEmpty().trim()
            val typedPassword = dialogBinding.certificatePasswordInput.text?.toString().orEmpty()
            val storedPassword = existing.certificatePassword.orEmpty()
            // A blank path clears the certificate. A path equal to the stored one is kept without
            // reinstalling. Any other path is installed now, and if that fails the save is aborted
            // with the dialog still open.
            val saveCertificatePath = when {
                typedPath.isBlank() -> null
                typedPath == storedPath -> storedPath
                else -> {
                    val installed = runCatching {
                        certificateInstaller.install(typedPath, typedPassword)
                    }
                    installed.exceptionOrNull()?.let {
                        Toast.makeText(
                            requireContext(),
                            it.message ?: "Napaka pri namestitvi certifikata.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                    val installedCertificate = installed.getOrThrow()
                    Toast.makeText(
                        requireContext(),
                        "Certifikat ${installedCertificate.info.alias} velja do ${dateFormatter.format(
                            java.time.Instant.ofEpochMilli(installedCertificate.info.validToEpochMillis)
                        )}.",
                        Toast.LENGTH_LONG
                    ).show()
                    installedCertificate.installedPath
                }
            }
            // With no certificate, no password is saved. A typed password always wins. A changed
            // path with a blank password is refused. An unchanged path keeps the stored password,
            // and a blank stored password becomes null.
            val savePassword = when {
                saveCertificatePath == null -> null
                typedPassword.isNotBlank() -> typedPassword
                typedPath != storedPath -> {
                    Toast.makeText(
                        requireContext(),
                        "Geslo certifikata je obvezno.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }
                else -> storedPassword.ifBlank { null }
            }

            // The selected environment is resolved once, because both the save and the TEST to
            // PRODUCTION check below use it. An out-of-range position falls back to TEST.
            val selectedEnvironment = environmentValues.getOrNull(
                dialogBinding.environmentSpinner.selectedItemPosition
            ) ?: "TEST"

            // Spinner positions outside the lists fall back to STALNI, B and TLS_1_2. A counter
            // start that is not an integer is saved as 0. Reads happen when this runs, so a
            // confirmed save uses the current field contents.
            fun performSave(): Boolean {
                return viewModel.saveFursSettings(
                    businessPremiseId = dialogBinding.businessPremiseIdInput.text?.toString().orEmpty(),
                    electronicDeviceId = dialogBinding.electronicDeviceIdInput.text?.toString().orEmpty(),
                    premiseType = premiseTypeValues.getOrNull(dialogBinding.premiseTypeSpinner.selectedItemPosition) ?: "STALNI",
                    premiseStreet = dialogBinding.premiseStreetInput.text?.toString(),
                    premiseHouseNumber = dialogBinding.premiseHouseNumberInput.text?.toString(),
                    premiseCommunity = dialogBinding.premiseCommunityInput.text?.toString(),
                    premiseCity = dialogBinding.premiseCityInput.text?.toString(),
                    premisePostalCode = dialogBinding.premisePostalCodeInput.text?.toString(),
                    cadastralMunicipality = dialogBinding.cadastralMunicipalityInput.text?.toString(),
                    buildingNumber = dialogBinding.buildingNumberInput.text?.toString(),
                    buildingPartNumber = dialogBinding.buildingPartNumberInput.text?.toString(),
                    softwareSupplierTaxNumber = dialogBinding.softwareSupplierTaxNumberInput.text?.toString().orEmpty(),
                    specialNotes = dialogBinding.specialNotesInput.text?.toString(),
                    premiseValidFrom = dialogBinding.premiseValidFromInput.text?.toString(),
                    premiseClosedAt = dialogBinding.premiseClosedAtInput.text?.toString(),
                    invoiceNumberingMode = invoiceNumberingValues.getOrNull(
                        dialogBinding.invoiceNumberingModeSpinner.selectedItemPosition
                    ) ?: "B",
                    invoiceCounterStart = dialogBinding.invoiceCounterStartInput.text?.toString()?.toIntOrNull() ?: 0,
                    certificatePath = saveCertificatePath,
                    certificatePassword = savePassword,
                    environment = selectedEnvironment,
                    tlsMode = tlsValues.getOrNull(dialogBinding.tlsSpinner.selectedItemPosition) ?: "TLS_1_2"
                )
            }

            // Only a switch from TEST to PRODUCTION asks for confirmation. After confirmation, the
            // demo receipt data is reset before saving. Other saves go straight through, and the
            // dialog closes only when the save returns true.
            if (existing.fursEnvironment == "TEST" && selectedEnvironment == "PRODUCTION") {
                showProductionEnvironmentConfirmation {
                    viewModel.resetDemoReceiptData {
                        if (performSave()) {
                            dialog.dismiss()
                        }
                    }
                }
            } else if (performSave()) {
                dialog.dismiss()
            }
        }

        // Dropping the binding on dismiss stops a late picker result from writing into a closed
        // dialog's views.
        dialog.setOnDismissListener {
            activeFursDialogBinding = null
        }
    }

    private companion object {
    }
}
