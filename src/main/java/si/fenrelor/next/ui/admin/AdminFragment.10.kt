package si.fenrelor.next.ui.admin

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import si.fenrelor.next.R
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.TaxTreatmentTypes
import si.fenrelor.next.databinding.DialogAdminColorPickerBinding
import si.fenrelor.next.databinding.DialogAdminItemBinding
import si.fenrelor.next.databinding.FragmentAdminBinding

class AdminFragment : Fragment() {
    private var _binding: FragmentAdminBinding? = null
    private val binding get() = _binding!!
    val viewModel: AdminViewModel by viewModels { AdminViewModelFactory(requireContext()) }

    private var currentState: AdminUiState = AdminUiState()
    private var selectedCustomerId: Long? = null
    private var selectedItemId: Long? = null
    private var selectedUserId: Long? = null
    private var selectedPaymentId: Long? = null
    private var selectedTaxRateId: Long? = null
    private var selectedBusinessSetupId: Long? = null
    private var activeItemImagePath: String? = null

    private companion object

    private fun showItemDialog(existing: AdminItemUi?) {
        val dialogBinding = DialogAdminItemBinding.inflate(layoutInflater)
        val paymentsForItems = currentState.payments.filter { it.active && !it.codeType.startsWith("FREE") }
        val taxRatesForItems = currentState.taxRates.filter { it.active && (currentState.settings.showAllNonVatTaxRates || !it.taxTreatmentType.isVatRate() || currentState.settings.isVatRegistered) }
        val requiredInputModes = listOf("NONE", "PRICE", "QUANTITY", "QUANTITY_AND_PRICE")
        val itemTypes = listOf("BLAGO", "STORITEV")
        var activeColorResetArmed = false
        activeItemImagePath = existing?.item?.imageUri?.trim()?.ifBlank { null }
        dialogBinding.categorySpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            currentState.categories.map { it.name },
        )
        dialogBinding.tipSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            if (currentState.settings.vatNumber.isNotBlank()) listOf("BLAGO", "STORITEV") else listOf("STORITEV"),
        )
        dialogBinding.requiredInputModeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            listOf("Brez posebnih zahtev", "Vnos cene", "Vnos količine", "Vnos količine in cene"),
        )
        dialogBinding.taxRateSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            taxRatesForItems.map { it.name },
        )
        dialogBinding.paymentSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            paymentsForItems.map { it.name },
        )

        dialogBinding.sortOrderInput.setText((existing?.item?.sortOrder ?: (currentState.items.size + 1)).toString())
        dialogBinding.tipSpinner.isEnabled = currentState.settings.vatNumber.isNotBlank()
        dialogBinding.tipSpinner.alpha = if (dialogBinding.tipSpinner.isEnabled) 1f else 0.5f
        dialogBinding.nameInput.setText(existing?.item?.name.orEmpty())
        dialogBinding.codeInput.setText(existing?.item?.code?.takeIf { it.isNotBlank() }.orEmpty())
        dialogBinding.barcodeInput.setText(existing?.item?.barcode?.takeIf { it.isNotBlank() }.orEmpty())
        dialogBinding.priceInput.setText(existing?.item?.price?.toString() ?: "0.00")
        dialogBinding.purchasePriceInput.setText(existing?.item?.purchasePrice?.takeIf { it > 0 }?.toString().orEmpty())
        dialogBinding.colorInput.setText(existing?.item?.colorHex?.takeIf { it.isNotBlank() }.orEmpty())
        dialogBinding.textColorInput.setText(existing?.item?.textColorHex?.takeIf { it.isNotBlank() }.orEmpty())
        dialogBinding.itemColorPreview.setText(existing?.item?.colorHex?.takeIf { it.isNotBlank() }.orEmpty())
        updateItemImagePreview(dialogBinding, activeItemImagePath)
        dialogBinding.unitInput.setText(existing?.item?.unit ?: "kos")
        dialogBinding.packageQuantityInput.setText(existing?.item?.packageQuantity?.let(::formatPackageQuantityDisplay).orEmpty())
        dialogBinding.itemTypeSpinner.setSelection(if (existing?.item?.itemType == "STORITEV") 1 else 0)
        dialogBinding.activeCheck.isChecked = existing?.item?.active ?: true
        existing?.item?.let { item ->
            dialogBinding.categorySpinner.setSelection(
                currentState.categories.indexOfFirst { it.id == item.categoryId }.coerceAtLeast(0)
            )
            dialogBinding.taxRateSpinner.setSelection(
                taxRatesForItems.indexOfFirst { it.id == item.taxRateId }.coerceAtLeast(0)
            )
            dialogBinding.paymentSpinner.setSelection(
                paymentsForItems.indexOfFirst { it.id == item.defaultPaymentMethodId }.coerceAtLeast(0)
            )
            dialogBinding.requiredInputModeSpinner.setSelection(requiredInputModes.indexOf(requiredInputMode(item)).coerceAtLeast(0))
        }
        dialogBinding.colorDefaultsButton.setOnClickListener {
            dialogBinding.colorInput.setText("D9D9D9")
            dialogBinding.textColorInput.setText("000000")
            dialogBinding.itemTypeSpinner.setSelection(0)
            dialogBinding.requiredInputModeSpinner.setSelection(0)
            dialogBinding.packageQuantityInput.setText("")
            activeColorResetArmed = true
        }
        bindColorInput(
            input = dialogBinding.colorInput,
            preview = dialogBinding.itemColorPreview,
            pickAction = dialogBinding.pickItemColorButton,
            title = "Barva artikla na POS",
        )
        dialogBinding.pickItemImageButton.setOnClickListener {
            launchItemImagePicker(existing?.item?.id)
        }
        dialogBinding.clearItemImageButton.setOnClickListener {
            activeItemImagePath = null
            updateItemImagePreview(dialogBinding, null)
        }
        dialogBinding.colorInput.addTextChangedListener(
            object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    if (!activeColorResetArmed || s.isNullOrBlank()) return
                    val currentTextColor = dialogBinding.textColorInput.text?.toString()?.trim().orEmpty()
                    if (currentTextColor.equals("FFFFFF", ignoreCase = true)) {
                        dialogBinding.textColorInput.setText("000000")
                        activeColorResetArmed = false
                    }
                }
            }
        )

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) R.string.admin_item_title_new else R.string.admin_action_edit)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.sync_cancel, null)
            .setNeutralButton(
                when {
                    existing == null -> R.string.admin_actions_close
                    existing.item.active -> R.string.admin_action_deactivate
                    else -> R.string.admin_action_activate
                },
                null,
            )
            .setPositiveButton(R.string.admin_action_save, null)
            .create()

        dialog.setOnShowListener {
            configureFormDialog(dialog)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                existing?.item?.let { item ->
                    dialogBinding.colorInput.setText(item.colorHex.orEmpty())
                    dialogBinding.textColorInput.setText(item.textColorHex.orEmpty())
                    dialogBinding.itemTypeSpinner.setSelection(if (item.itemType == "STORITEV") 1 else 0)
                    dialogBinding.requiredInputModeSpinner.setSelection(requiredInputModes.indexOf(requiredInputMode(item)).coerceAtLeast(0))
                    dialogBinding.packageQuantityInput.setText(formatPackageQuantityDisplay(item.packageQuantity))
                }
                viewModel.toggleItemActive(existing?.item?.id, existing?.item?.active != true)
                dialog.dismiss()
            }
            val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.isEnabled = true
            saveButton.isAllCaps = false
            saveButton.alpha = 1f
            saveButton.backgroundTintList = ColorStateList.valueOf(0xFF1976D2.toInt())
            saveButton.setTextColor(0xFFFFFFFF.toInt())
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).backgroundTintList =
                ColorStateList.valueOf(if (existing?.item?.active == true) 0xFF8E24AA.toInt() else 0xFF2E7D32.toInt())
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).backgroundTintList =
                ColorStateList.valueOf(0xFFD32F2F.toInt())
            if (!dialog.getButton(AlertDialog.BUTTON_NEUTRAL).hasOnClickListeners()) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { dialog.dismiss() }
            }
            if (!saveButton.hasOnClickListeners()) {
                saveButton.setOnClickListener {
                    val selectedTaxRate = taxRatesForItems.getOrNull(dialogBinding.taxRateSpinner.selectedItemPosition)
                    if (!currentState.settings.isVatRegistered && selectedTaxRate != null &&
                        selectedTaxRate.taxTreatmentType?.let { TaxTreatmentTypes.isVatRate(it) } == true
                    ) {
                        Toast.makeText(
                            requireContext(),
                            "Ce podjetje ni davcni zavezanec, artikel ne sme imeti stopnje 22,00, 9,50 ali 5,00.",
                            Toast.LENGTH_LONG,
                        ).show()
                        return@setOnClickListener
                    }
                    viewModel.saveItem(
                        itemId = existing?.item?.id,
                        name = dialogBinding.nameInput.text?.toString().orEmpty(),
                        unit = dialogBinding.unitInput.text?.toString().orEmpty(),
                        priceText = dialogBinding.priceInput.text?.toString().orEmpty(),
                        purchasePriceText = dialogBinding.purchasePriceInput.text?.toString(),
                        categoryId = currentState.categories.getOrNull(dialogBinding.categorySpinner.selectedItemPosition)?.id,
                        taxRateId = selectedTaxRate?.id,
                        active = dialogBinding.activeCheck.isChecked,
                        itemType = itemTypes.getOrNull(dialogBinding.itemTypeSpinner.selectedItemPosition) ?: "BLAGO",
                        requiredInputMode = requiredInputModes.getOrNull(dialogBinding.requiredInputModeSpinner.selectedItemPosition) ?: "NONE",
                        packageQuantityText = dialogBinding.packageQuantityInput.text?.toString(),
                        sortOrderText = dialogBinding.sortOrderInput.text?.toString().orEmpty(),
                        note = dialogBinding.noteInput.text?.toString(),
                        barcode = dialogBinding.barcodeInput.text?.toString(),
                        imageUri = activeItemImagePath,
                        colorHex = dialogBinding.colorInput.text?.toString(),
                        code = dialogBinding.codeInput.text?.toString(),
                        textColorHex = dialogBinding.textColorInput.text?.toString(),
                    )
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    private fun updateItemImagePreview(binding: DialogAdminItemBinding, imagePath: String?) {
        val preview = binding.itemImagePreview
        if (imagePath.isNullOrBlank()) {
            preview.setImageResource(android.R.drawable.ic_menu_camera)
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
            return
        }
        val loaded = runCatching {
            preview.setImageURI(Uri.parse(imagePath))
            preview.drawable != null
        }.getOrDefault(false)
        if (!loaded) {
            preview.setImageResource(android.R.drawable.ic_menu_report_image)
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
        } else {
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
        }
    }

    private fun bindColorInput(
        input: com.google.android.material.textfield.TextInputEditText,
        preview: View,
        pickAction: View,
        title: String,
    ) {
        input.addTextChangedListener(
            object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    updateColorPreview(preview, s?.toString())
                }
            }
        )
        updateColorPreview(preview, input.text?.toString())
        val openPicker = {
            showColorPicker(
                title = title,
                initialColor = input.text?.toString(),
                onSelected = { selected ->
                    input.setText(selected.orEmpty())
                },
            )
        }
        pickAction.setOnClickListener { openPicker() }
        preview.setOnClickListener { openPicker() }
    }

    private fun updateColorPreview(preview: View, colorValue: String?) {
        val normalized = normalizeColorHex(colorValue)
        val fillColor = normalized?.let(::parseColorOrNull) ?: 0xFFFFFFFF.toInt()
        val strokeColor = when {
            normalized == null -> 0xFFCCCCCC.toInt()
            else -> 0xFF444444.toInt()
        }
        preview.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f
            setColor(fillColor)
            setStroke(dpToPx(1), strokeColor)
        }
    }

    private fun showColorPicker(
        title: String,
        initialColor: String?,
        onSelected: (String?) -> Unit,
    ) {
        val pickerBinding = DialogAdminColorPickerBinding.inflate(layoutInflater)
        val presets = listOf(
            "FFFFFF",
            "F5F5F5",
            "E53935",
            "FB8C00",
            "FDD835",
            "43A047",
            "00897B",
            "00ACC1",
            "1E88E5",
            "3949AB",
            "5E35B1",
            "8E24AA",
            "D81B60",
            "6D4C41",
            "263238",
        )
        pickerBinding.hexInput.setText(normalizeColorHex(initialColor).orEmpty())
        applyColorPickerPreview(pickerBinding, pickerBinding.hexInput.text?.toString())
        pickerBinding.hexInput.addTextChangedListener(
            object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    applyColorPickerPreview(pickerBinding, s?.toString())
                }
            }
        )
        presets.forEach { color ->
            pickerBinding.presetGrid.addView(
                createColorSwatch(color) {
                    setColorPickerHex(pickerBinding, color)
                }
            )
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setView(pickerBinding.root)
            .setNegativeButton("Preklici", null)
            .setNeutralButton("Pocisti") { _, _ -> onSelected(null) }
            .setPositiveButton("Uporabi") { _, _ ->
                val normalized = normalizeColorHex(pickerBinding.hexInput.text?.toString())
                if (pickerBinding.hexInput.text?.toString().isNullOrBlank()) {
                    onSelected(null)
                } else if (normalized != null) {
                    onSelected(normalized)
                } else {
                    Toast.makeText(requireContext(), "HEX barva mora biti v obliki RRGGBB.", Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    private fun applyColorPickerPreview(binding: DialogAdminColorPickerBinding, colorValue: String?) {
        updateColorPreview(binding.colorPreview, colorValue)
    }

    private fun setColorPickerHex(binding: DialogAdminColorPickerBinding, colorValue: String?) {
        binding.hexInput.setText(colorValue.orEmpty())
        binding.hexInput.setSelection(binding.hexInput.text?.length ?: 0)
    }

    private fun createColorSwatch(colorHex: String, onClick: () -> Unit): View {
        return View(requireContext()).apply {
            val sizePx = dpToPx(40)
            layoutParams = GridLayout.LayoutParams().apply {
                width = sizePx
                height = sizePx
                setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f
                setColor(parseColorOrNull(colorHex) ?: 0xFFFFFFFF.toInt())
                setStroke(dpToPx(1), 0xFF444444.toInt())
            }
            setOnClickListener { onClick() }
        }
    }

    private fun normalizeColorHex(value: String?): String? {
        val normalized = value?.trim().orEmpty().removePrefix("#").uppercase()
        return normalized.takeIf { it.matches(Regex("^[0-9A-F]{6}$")) }
    }

    private fun parseColorOrNull(value: String?): Int? {
        return runCatching {
            Color.parseColor("#${normalizeColorHex(value) ?: return null}")
        }.getOrNull()
    }

    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun requiredInputMode(item: PosItem): String = when {
        item.isVariableQuantity && item.isCustomPrice -> "QUANTITY_AND_PRICE"
        item.isVariableQuantity -> "QUANTITY"
        item.isCustomPrice -> "PRICE"
        else -> "NONE"
    }

    private fun showDeleteConfirmation(title: String, message: String, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Izbrisi") { _, _ -> onConfirm() }
            .show()
    }

    private fun configureFormDialog(dialog: AlertDialog) {
        val window = dialog.window ?: return
        val metrics = resources.displayMetrics
        val width = (metrics.widthPixels * 0.94f).toInt()
        val height = (metrics.heightPixels * 0.82f).toInt()
        // 10 mm expressed in pixels
        val shiftUpPx = (metrics.ydpi * 10f / 25.4f).toInt()
        window.setLayout(width, height)
        window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        window.attributes = window.attributes.apply {
            y = ((metrics.heightPixels - height) / 2 - shiftUpPx).coerceAtLeast(0)
        }
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
    }

    private fun requestTaxRatePassword(onGranted: () -> Unit) {
        requestProtectedActionPassword("Urejanje davcnih stopenj", onGranted)
    }

    private fun requestFursPassword(onGranted: () -> Unit) {
        requestProtectedActionPassword("FURS", onGranted)
    }

    private fun requestProtectedActionPassword(title: String, onGranted: () -> Unit) {
        val input = EditText(requireContext()).apply {
            hint = "Geslo"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage("Za nadaljevanje vpisi geslo.")
            .setView(input)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Potrdi") { _, _ ->
                if (input.text?.toString() == "9999") {
                    onGranted()
                } else {
                    Toast.makeText(requireContext(), "Geslo ni pravilno.", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun showResetDemoDataConfirmation(
        onConfirm: () -> Unit = { viewModel.resetDemoReceiptData() },
    ) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Ponastavi demo podatke")
            .setMessage("Izbrisani bodo lokalni demo racuni, postavke, placila in evidence kopij. Zacetna nastavitev stevca ostane nespremenjena. Sifranti, uporabniki in nastavitve ostanejo. Podatki v Pisarna se ne brisejo.")
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Ponastavi") { _, _ ->
                onConfirm()
            }
            .show()
    }

    private fun showProductionEnvironmentConfirmation(onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Preklop v produkcijsko okolje")
            .setMessage("Pred preklopom bodo izbrisani lokalni demo racuni, postavke, placila in evidence kopij. Zacetna nastavitev stevca ostane nespremenjena. Po preklopu tega ni vec mogoce ponastaviti z demo gumbom. Sinhronizacija s pisarno se samodejno vklopi. Pred uporabo nastavi namenski racun naprave; skupni administratorski racun ni dovoljen.")
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Ponastavi in preklopi") { _, _ ->
                onConfirm()
            }
            .show()
    }

    fun buildBackupSummary(settings: BusinessSettings, status: String): String {
        return listOfNotNull(
            "Izvozi ali uvozi sifrante in nastavitve v JSON datoteko.",
            settings.ftpBackupHost?.takeIf { it.isNotBlank() }?.let { host ->
                "FTP: $host:${settings.ftpBackupPort}"
            } ?: "FTP ni nastavljen.",
            "FTP root: ${normalizedFtpRootPath(settings)}",
            buildRemoteBackupFolderHint(settings)?.let { "Koncna mapa: $it" },
            status,
        ).joinToString("\n")
    }

    private fun normalizedFtpRootPath(settings: BusinessSettings): String =
        settings.ftpBackupRootPath?.trim()?.ifBlank { null } ?: "/"

    private fun launchBackupExport() {
        exportBackupLauncher.launch(
            BackupJsonCodec.buildFileName(
                System.currentTimeMillis(),
                currentState.settings.businessName,
            ),
        )
    }

    private fun formatPackageQuantityDisplay(value: Long?): String {
        if (value == null) return ""
        val whole = value / 100
        val fraction = value % 100
        return if (fraction == 0L) whole.toString() else "$whole.${fraction.toString().padStart(2, '0')}"
    }

    private fun parsePackageQuantityInputPreview(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null
        val normalized = raw.replace(',', '.')
        val parts = normalized.split('.')
        if (parts.size > 2 || parts[0].isBlank()) return null
        val whole = parts[0].toLongOrNull() ?: return null
        val fraction = when (parts.getOrNull(1)?.length ?: 0) {
            0 -> 0L
            1 -> (parts[1].toLongOrNull() ?: return null) * 10
            2 -> parts[1].toLongOrNull() ?: return null
            else -> return null
        }
        return (whole * 100) + fraction
    }
}
