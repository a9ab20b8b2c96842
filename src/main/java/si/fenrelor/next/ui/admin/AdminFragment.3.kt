package si.fenrelor.next.ui.admin

import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import si.fenrelor.next.R
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.displayLabel
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber
import si.fenrelor.next.databinding.DialogAdminCompanySettingsBinding

class AdminFragment : Fragment() {
    private var currentState: AdminUiState = AdminUiState()
    private var activeSection: AdminSection = AdminSection.CATALOG

    private enum class AdminSection {
        CATALOG,
        SETTINGS,
    }

    private fun switchSection(section: AdminSection) {
        activeSection = section
        binding.catalogSection.isVisible = section == AdminSection.CATALOG
        binding.settingsSection.isVisible = section == AdminSection.SETTINGS
        // The button for the visible section is disabled, so only the other section can be
        // selected.
        binding.showCatalogButton.isEnabled = section != AdminSection.CATALOG
        binding.showSettingsButton.isEnabled = section != AdminSection.SETTINGS
    }

    fun editUser(id: Long) {
        showUserDialog(currentState.users.firstOrNull { it.id == id })
    }

    /**
     * An id not found in the current state opens the dialog empty, as a new customer.
     */
    fun editCustomer(id: Long) {
        showCustomerDialog(currentState.customers.firstOrNull { it.id == id })
    }

    fun deleteCustomer(id: Long) {
        // A missing id is ignored without feedback.
        val customer = currentState.customers.firstOrNull { it.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi stranko",
            message = "Ali zelis izbrisati stranko ${customer.name}?",
        ) { viewModel.deleteCustomer(id) }
    }

    private fun showCustomerDialog(existing: PosCustomer?) {
        val fields = listOf("Ime / naziv *", "Naslov", "Postna stevilka", "Kraj", "Davcna stevilka", "ID za DDV", "E-posta", "Telefon")
        val inputs = fields.map { label -> EditText(requireContext()).apply {
            hint = label
            inputType = when(label){
                "Telefon" -> InputType.TYPE_CLASS_PHONE
                "E-posta" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "Davcna stevilka" -> InputType.TYPE_CLASS_NUMBER
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            isSingleLine = true
            // The else branch fills the phone field, so any label added without its own branch
            // would show the phone number.
            setText(when(label){
                "Ime / naziv *" -> existing?.name
                "Naslov" -> existing?.address
                "Postna stevilka" -> existing?.postalCode
                "Kraj" -> existing?.city
                "Davcna stevilka" -> existing?.taxNumber
                "ID za DDV" -> existing?.vatId
                "E-posta" -> existing?.email
                else -> existing?.phone
            })
        } }
        // Each row is 60 dp converted to pixels, e.g. 120 px at density 2.0.
        val content = LinearLayout(requireContext()).apply { orientation=LinearLayout.VERTICAL; setPadding(24,8,24,0); val height=(60*resources.displayMetrics.density).toInt(); inputs.forEach{addView(it,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height))} }
        val dialog = MaterialAlertDialogBuilder(requireContext()).setTitle(if(existing==null)"Nova stranka" else "Uredi stranko").setView(content).setNegativeButton(R.string.cancel_action,null).setPositiveButton("Shrani",null).create()
        // Click handling is attached in the show listener because the positive button exists only
        // after show. Replacing its listener stops the automatic dismiss, so the dialog stays open
        // on invalid input and closes only through the explicit dismiss below.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Inputs are read by position in the fields list, so reordering or inserting a label
            // shifts every index used here and in the save call.
            val name = inputs[0].text.toString().trim(); if(name.isBlank()){inputs[0].error="Vnesi naziv stranke"; return@setOnClickListener}
            val tax = inputs[4].text.toString().trim()
            // For customers a blank tax number is accepted and only a non-blank one must pass the
            // check. The company settings dialog has no blank exemption.
            if(tax.isNotBlank() && !isValidSlovenianTaxNumber(tax)){inputs[4].error="Napa\u010dna dav\u010dna \u0161tevilka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"; return@setOnClickListener}
            // A new customer is saved with id 0. Fields the dialog does not show are copied from
            // the existing customer so that editing keeps them. A new customer gets false and
            // "COMPANY" as defaults. Only the name and tax number are trimmed.
            viewModel.saveCustomer(si.fenrelor.next.core.model.PosCustomer(id=existing?.id ?: 0,name=name,address=inputs[1].text.toString(),postalCode=inputs[2].text.toString(),city=inputs[3].text.toString(),taxNumber=tax,vatId=inputs[5].text.toString(),email=inputs[6].text.toString(),phone=inputs[7].text.toString(),shortName=existing?.shortName,registrationNumber=existing?.registrationNumber,activityCode=existing?.activityCode,activityDescription=existing?.activityDescription,bankAccountsJson=existing?.bankAccountsJson,isVatRegistered=existing?.isVatRegistered ?: false,subjectType=existing?.subjectType,ddvGroupRole=existing?.ddvGroupRole,sourceDataJson=existing?.sourceDataJson,customerType=existing?.customerType ?: "COMPANY")); dialog.dismiss()}}
        // The resize mode lets the keyboard shrink the dialog instead of covering the lower
        // fields.
        dialog.show(); dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun editCategory(id: Long) {
        showCategoryDialog(currentState.categories.firstOrNull { it.id == id })
    }

    private fun editTaxRate(id: Long) {
        val existing = currentState.taxRates.firstOrNull { it.id == id } ?: return
        // Fixed tax treatments are rejected before the password prompt, so they can never be
        // edited here.
        if (isFixedTaxTreatment(existing.taxTreatmentType)) {
            Toast.makeText(requireContext(), "Oprosceno, neobdavceno in ostalo so fiksne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }
        // The edit dialog opens only after the tax-rate password step succeeds.
        requestTaxRatePassword { showTaxRateDialog(existing) }
    }

    fun editPaymentMethod(id: Long) {
        showPaymentMethodDialog(currentState.paymentMethods.firstOrNull { it.id == id })
    }

    fun editItem(id: Long) {
        showItemDialog(currentState.items.firstOrNull { it.item.id == id })
    }

    fun deleteUser(id: Long) {
        val user = currentState.users.firstOrNull { it.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi blagajnika",
            message = "Ali zelis izbrisati blagajnika ${user.displayName}?",
        ) { viewModel.deleteUser(id) }
    }

    fun deleteCategory(id: Long) {
        val category = currentState.categories.firstOrNull { it.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi blagovno skupino",
            message = "Ali zelis izbrisati blagovno skupino ${category.name}?",
        ) { viewModel.deleteCategory(id) }
    }

    private fun deleteTaxRate(id: Long) {
        val rate = currentState.taxRates.firstOrNull { it.id == id } ?: return
        // The same fixed-treatment guard as editing, checked before any password or confirmation.
        if (isFixedTaxTreatment(rate.taxTreatmentType)) {
            Toast.makeText(requireContext(), "Oprosceno, neobdavceno in ostalo so fiksne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }
        // Password comes first, then confirmation, then the delete.
        requestTaxRatePassword {
            showDeleteConfirmation(
                title = "Izbrisi davcno stopnjo",
                message = "Ali zelis izbrisati davcno stopnjo ${rate.displayLabel()}?",
            ) { viewModel.deleteTaxRate(id) }
        }
    }

    fun deletePaymentMethod(id: Long) {
        val method = currentState.paymentMethods.firstOrNull { it.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi nacin placila",
            message = "Ali zelis izbrisati nacin placila ${method.name}?",
        ) { viewModel.deletePaymentMethod(id) }
    }

    fun deleteItem(id: Long) {
        val item = currentState.items.firstOrNull { it.item.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi izdelek",
            message = "Ali zelis izbrisati izdelek ${item.item.name}?",
        ) { viewModel.deleteItem(id) }
    }

    private fun showCompanySettingsDialog(settings: BusinessSettings) {
        val dialogBinding = DialogAdminCompanySettingsBinding.inflate(layoutInflater).apply {
            companyNameInput.setText(settings.companyName)
            // Null optional values are shown as empty text. Company name and tax number are set as
            // they are.
            storeNameInput.setText(settings.storeName.orEmpty())
            companyAddressInput.setText(settings.companyAddress.orEmpty())
            companyPostalCodeInput.setText(settings.companyPostalCode.orEmpty())
            companyCityInput.setText(settings.companyCity.orEmpty())
            companyTaxNumberInput.setText(settings.companyTaxNumber)
            pe1Input.setText(settings.pe1.orEmpty())
            pe2Input.setText(settings.pe2.orEmpty())
            isVatRegisteredCheck.isChecked = settings.isVatRegistered
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Podjetje")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()
        // The dialog stays open while the tax number is invalid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val taxNumber = dialogBinding.companyTaxNumberInput.text?.toString().orEmpty()
            // The tax number is always validated here, even when empty.
            if (!isValidSlovenianTaxNumber(taxNumber)) {
                dialogBinding.companyTaxNumberInput.error = "Napa\u010dna dav\u010dna \u0161tevilka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"
                return@setOnClickListener
            }
            // Optional fields are passed as the raw field text, so a cleared field gives an empty
            // string, not null.
            viewModel.saveCompanySettings(
                companyName = dialogBinding.companyNameInput.text?.toString().orEmpty(),
                companyAddress = dialogBinding.companyAddressInput.text?.toString(),
                companyCity = dialogBinding.companyCityInput.text?.toString(),
                companyPostalCode = dialogBinding.companyPostalCodeInput.text?.toString(),
                companyTaxNumber = taxNumber,
                pe1 = dialogBinding.pe1Input.text?.toString(),
                pe2 = dialogBinding.pe2Input.text?.toString(),
                isVatRegistered = dialogBinding.isVatRegisteredCheck.isChecked,
                storeName = dialogBinding.storeNameInput.text?.toString(),
            )
            // Dismissal happens only after the save has been requested.
            dialog.dismiss()
        }
    }

}
