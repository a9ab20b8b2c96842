package si.fenrelor.next.ui.admin

import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanOptions
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.TaxTreatmentTypes
import si.fenrelor.next.core.model.displayLabel
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber
import si.fenrelor.next.databinding.DialogAdminItemBinding
import si.fenrelor.next.databinding.DialogAdminPaymentMethodBinding
import si.fenrelor.next.databinding.DialogAdminUserBinding

class AdminFragment : Fragment() {

    private var activeItemDialogBinding: DialogAdminItemBinding? = null
    private var activeItemImagePath: String? = null
    private var currentState: AdminUiState = AdminUiState()

    private lateinit var itemImagePicker: ActivityResultLauncher<Array<String>>
    private lateinit var barcodeScanner: ActivityResultLauncher<ScanOptions>

    /**
     * The builder's own positive listener closes the dialog on every click, so no field check can
     * keep it open. The sort order is passed as raw text.
     */
    private fun showPaymentMethodDialog(existing: PosPaymentMethod?) {
        val dialogBinding = DialogAdminPaymentMethodBinding.inflate(layoutInflater)
        dialogBinding.nameInput.setText(existing?.name.orEmpty())
        dialogBinding.codeInput.setText(existing?.code.orEmpty())
        dialogBinding.sortOrderInput.setText(existing?.sortOrder?.toString().orEmpty())
        // New payment methods default to active and non-cash.
        dialogBinding.activeCheck.isChecked = existing?.isActive ?: true
        dialogBinding.cashCheck.isChecked = existing?.isCash ?: false

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nov nacin placila" else "Uredi nacin placila")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.savePaymentMethod(
                    paymentMethodId = existing?.id,
                    name = dialogBinding.nameInput.text?.toString().orEmpty(),
                    code = dialogBinding.codeInput.text?.toString().orEmpty(),
                    sortOrderRaw = dialogBinding.sortOrderInput.text?.toString().orEmpty(),
                    isActive = dialogBinding.activeCheck.isChecked,
                    isCash = dialogBinding.cashCheck.isChecked
                )
            }
            .show()
        configureFormDialog(dialog)
    }

    private fun showUserDialog(existing: PosUser?) {
        val dialogBinding = DialogAdminUserBinding.inflate(layoutInflater)
        dialogBinding.firstNameInput.setText(existing?.firstName.orEmpty())
        dialogBinding.lastNameInput.setText(existing?.lastName.orEmpty())
        dialogBinding.codeInput.setText(existing?.code.orEmpty())
        dialogBinding.emailInput.setText(existing?.email.orEmpty())
        dialogBinding.phoneInput.setText(existing?.phoneNumber.orEmpty())
        dialogBinding.taxNumberInput.setText(existing?.taxIdentificationNumber.orEmpty())
        // New users default to active, with no item management and no admin rights.
        dialogBinding.activeCheck.isChecked = existing?.isActive ?: true
        dialogBinding.manageItemsCheck.isChecked = existing?.canManageItems ?: false
        dialogBinding.adminCheck.isChecked = existing?.isAdmin ?: false

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nov blagajnik" else "Uredi blagajnika")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()
        configureFormDialog(dialog)

        // The save listener is set here, after show(), instead of through setPositiveButton, so
        // that a failed check keeps the dialog open. getButton only returns the button once the
        // dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The trimmed value is both the one validated and the one saved.
            val taxNumber = dialogBinding.taxNumberInput.text?.toString().orEmpty().trim()
            // An empty tax number is allowed. Only a non-blank value has to pass the checksum
            // test.
            if (taxNumber.isNotBlank() && !taxNumber.isValidSlovenianTaxNumber()) {
                dialogBinding.taxNumberInput.error = "Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"
                return@setOnClickListener
            }

            // The PIN field is never pre-filled. When editing, it is sent exactly as typed,
            // including empty.
            viewModel.saveUser(
                userId = existing?.id,
                firstName = dialogBinding.firstNameInput.text?.toString().orEmpty(),
                lastName = dialogBinding.lastNameInput.text?.toString(),
                pin = dialogBinding.pinInput.text?.toString(),
                email = dialogBinding.emailInput.text?.toString(),
                phoneNumber = dialogBinding.phoneInput.text?.toString(),
                taxIdentificationNumber = taxNumber,
                isActive = dialogBinding.activeCheck.isChecked,
                canManageItems = dialogBinding.manageItemsCheck.isChecked,
                isAdmin = dialogBinding.adminCheck.isChecked,
                currentSerialNumber = dialogBinding.codeInput.text?.toString()
            )
            // Dismissal happens only after the tax number check has passed.
            dialog.dismiss()
        }
    }

    private fun showItemDialog(existing: AdminItemUi?) {
        // The category and tax spinners need at least one entry each. Without this guard, save
        // would always return early through the getOrNull fallbacks.
        if (currentState.categories.isEmpty() || currentState.taxRates.isEmpty()) {
            Toast.makeText(requireContext(), "Najprej vnesi blagovne skupine in davcne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogBinding = DialogAdminItemBinding.inflate(layoutInflater)
        // These are kept in fields rather than locals so code outside this method can reach the
        // open item dialog. The dismiss listener clears them.
        activeItemDialogBinding = dialogBinding
        activeItemImagePath = existing?.item?.imagePath
        // Each pair holds the stored value and its label. Spinner positions index straight into
        // these lists, so the adapter order must match the list order.
        val itemTypeValues = listOf(
            "BLAGO" to "Blago",
            "STORITEV" to "Storitev"
        )
        // An unknown or missing mode maps to -1, which is coerced to position 0 ("NONE").
        val requiredInputModes = listOf(
            "NONE" to "Brez",
            "PRICE" to "Vnos cene",
            "QUANTITY" to "Vnos kolicine",
            "QUANTITY_AND_PRICE" to "Vnos kolicine in cene"
        )

        // A new item has no id yet, so a label is shown in its place.
        dialogBinding.itemIdValue.text = existing?.item?.id?.toString() ?: "Nov artikel"
        dialogBinding.nameInput.setText(existing?.item?.name.orEmpty())
        dialogBinding.unitInput.setText(existing?.item?.unit.orEmpty())
        // toPlainString avoids exponent form. For example, a value of 1E+1 shows as "10".
        dialogBinding.purchasePriceInput.setText(existing?.item?.purchasePrice?.toPlainString().orEmpty())
        dialogBinding.priceInput.setText(existing?.item?.price?.toPlainString().orEmpty())
        dialogBinding.activeCheck.isChecked = existing?.item?.isActive ?: true
        dialogBinding.packageQuantityInput.setText(existing?.item?.packageQuantity?.toPlainString().orEmpty())
        dialogBinding.sortOrderInput.setText(existing?.item?.sortOrder?.toString().orEmpty())
        dialogBinding.noteInput.setText(existing?.item?.note.orEmpty())
        dialogBinding.barcodeInput.setText(existing?.item?.barcode.orEmpty())
        dialogBinding.codeInput.setText(existing?.item?.code.orEmpty())
        dialogBinding.colorInput.setText(existing?.item?.colorHex.orEmpty())
        dialogBinding.textColorInput.setText(existing?.item?.textColorHex.orEmpty())
        updateItemImagePreview(dialogBinding, activeItemImagePath)

        bindColorInput(
            input = dialogBinding.colorInput,
            preview = dialogBinding.colorPreview,
            pickAction = dialogBinding.pickColorButton,
            title = "Barva gumba"
        )
        bindColorInput(
            input = dialogBinding.textColorInput,
            preview = dialogBinding.textColorPreview,
            pickAction = dialogBinding.pickTextColorButton,
            title = "Barva besedila"
        )

        dialogBinding.selectImageButton.setOnClickListener {
            itemImagePicker.launch(arrayOf("image/*"))
        }
        dialogBinding.removeImageButton.setOnClickListener {
            // Clearing the path here makes save store a null image path.
            activeItemImagePath = null
            updateItemImagePreview(dialogBinding, null)
        }
        dialogBinding.scanBarcodeButton.setOnClickListener {
            barcodeScanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                    .setPrompt("Skeniraj crtno kodo")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }

        val categoryAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, currentState.categories.map { it.name })
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.categorySpinner.adapter = categoryAdapter

        // VAT rates are offered only when the business is VAT registered.
        val visibleTaxRates = currentState.taxRates.filter { taxRate ->
            currentState.settings.isVatRegistered || !TaxTreatmentTypes.isVatRate(taxRate.taxTreatmentType)
        }
        val taxAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, visibleTaxRates.map { it.displayLabel() })
        taxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.taxRateSpinner.adapter = taxAdapter

        val typeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, itemTypeValues.map { it.second })
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.itemTypeSpinner.adapter = typeAdapter

        val modeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, requiredInputModes.map { it.second })
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.requiredInputModeSpinner.adapter = modeAdapter

        existing?.item?.let { item ->
            val categoryPosition = currentState.categories.indexOfFirst { it.id == item.categoryId }
            // A category id that is not in the list gives -1, so the first category is selected
            // instead.
            dialogBinding.categorySpinner.setSelection(categoryPosition.coerceAtLeast(0))
            // The position is looked up in visibleTaxRates because that list feeds the spinner. A
            // rate hidden by the VAT filter gives -1, which becomes 0, so the first visible rate
            // is preselected.
            val itemTypePosition = visibleTaxRates.indexOfFirst { it.id == item.taxRate.id }
            dialogBinding.taxRateSpinner.setSelection(itemTypePosition.coerceAtLeast(0))
            val typePosition = itemTypeValues.indexOfFirst { it.first == item.itemType }
            dialogBinding.itemTypeSpinner.setSelection(typePosition.coerceAtLeast(0))
            val modePosition = requiredInputModes.indexOfFirst { it.first == requiredInputMode(item) }
            dialogBinding.requiredInputModeSpinner.setSelection(modePosition.coerceAtLeast(0))
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nov izdelek" else "Uredi izdelek")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()
        configureFormDialog(dialog)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // If either spinner has no valid selection, the `?: return` on categoryId or taxRateId
            // exits before saving. The dialog then stays open and nothing is reported.
            viewModel.saveItem(
                itemId = existing?.item?.id,
                name = dialogBinding.nameInput.text?.toString().orEmpty(),
                unit = dialogBinding.unitInput.text?.toString().orEmpty(),
                purchasePriceRaw = dialogBinding.purchasePriceInput.text?.toString().orEmpty(),
                priceRaw = dialogBinding.priceInput.text?.toString().orEmpty(),
                categoryId = currentState.categories.getOrNull(dialogBinding.categorySpinner.selectedItemPosition)?.id ?: return@setOnClickListener,
                taxRateId = visibleTaxRates.getOrNull(dialogBinding.taxRateSpinner.selectedItemPosition)?.id ?: return@setOnClickListener,
                itemType = itemTypeValues.getOrNull(dialogBinding.itemTypeSpinner.selectedItemPosition)?.first ?: "BLAGO",
                requiredInputMode = requiredInputModes.getOrNull(dialogBinding.requiredInputModeSpinner.selectedItemPosition)?.first ?: "NONE",
                packageQuantityRaw = dialogBinding.packageQuantityInput.text?.toString().orEmpty(),
                sortOrderRaw = dialogBinding.sortOrderInput.text?.toString().orEmpty(),
                note = dialogBinding.noteInput.text?.toString(),
                imagePath = activeItemImagePath,
                barcode = dialogBinding.barcodeInput.text?.toString(),
                code = dialogBinding.codeInput.text?.toString(),
                colorHex = dialogBinding.colorInput.text?.toString(),
                textColorHex = dialogBinding.textColorInput.text?.toString(),
                isActive = dialogBinding.activeCheck.isChecked
            )
            dialog.dismiss()
        }
        // This runs on every close, whether by save, cancel or back. A binding for a closed dialog
        // is therefore never left in the field.
        dialog.setOnDismissListener {
            activeItemDialogBinding = null
            activeItemImagePath = null
        }
    }

}
