package si.fenrelor.next.ui.admin

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import si.fenrelor.next.AppContainer
import si.fenrelor.next.R
import si.fenrelor.next.backup.RemoteBackupResult
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.databinding.DialogAdminCategoryBinding
import si.fenrelor.next.databinding.DialogAdminFtpBackupSettingsBinding
import si.fenrelor.next.databinding.DialogAdminTaxRateBinding
import si.fenrelor.next.databinding.FragmentAdminBinding

class AdminFragment : Fragment(R.layout.fragment_admin) {

    private var _binding: FragmentAdminBinding? = null
    /**
     * Throws if used while _binding is null, which is before onViewCreated has run.
     */
    private val binding get() = _binding!!
    /**
     * The application context must implement AppContainer; otherwise the cast throws on first use.
     */
    internal val appContainer by lazy { requireContext().applicationContext as AppContainer }

    /**
     * The factory gives the view model the application-wide container. viewModels keeps one
     * instance for this fragment across configuration changes.
     */
    private val viewModel: AdminViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AdminViewModel(requireContext().applicationContext as AppContainer) as T
            }
        }
    }

    private var currentState = AdminUiState()
    /**
     * The backup status lives only in this field. It survives state emissions but not recreation
     * of the fragment, since it is not saved.
     */
    private var lastBackupStatus: String? = null
    private var selectedLogoUri: Uri? = null
    private var selectedLogoDataUrl: String? = null
    private var selectedLogoName: String? = null

    private val logoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // A null uri means the picker was cancelled. The previous selection is then kept
        // untouched.
        selectedLogoUri = uri
        // When the provider gives no display name, the fixed name "logotip.png" is used.
        selectedLogoName = queryDisplayName(uri) ?: "logotip.png"
        selectedLogoDataUrl = readLogoDataUrl(uri)
        binding.businessLogoName.text = selectedLogoName ?: "Logotip izbran"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentAdminBinding.bind(view)

        binding.saveBusinessButton.setOnClickListener {
            viewModel.saveBusinessSettings(
                legalName = binding.businessLegalNameInput.text?.toString().orEmpty(),
                taxNumber = binding.businessTaxNumberInput.text?.toString().orEmpty(),
                address = binding.businessAddressInput.text?.toString().orEmpty(),
                vatEnabled = binding.vatEnabledInput.isChecked,
                allowCashRegisterOpeningWithoutSale = binding.cashRegisterOpenWithoutSaleInput.isChecked,
                cashRegisterOpeningApprovedUserIdsCsv = binding.cashRegisterOpenApprovalsInput.text?.toString().orEmpty(),
                disableCashRegisterDrawerButton = binding.disableCashRegisterDrawerButtonInput.isChecked,
                promotionsEnabled = binding.promotionsEnabledInput.isChecked,
                selectedLogoUri = selectedLogoUri,
                selectedLogoDataUrl = selectedLogoDataUrl,
            )
            // The picked logo is passed to saveBusinessSettings before being cleared. Clearing it
            // lets later emissions show the stored logo again instead of the old pick.
            selectedLogoUri = null
            selectedLogoDataUrl = null
            selectedLogoName = null
            binding.businessLogoName.text = "Logotip ni izbran."
        }
        binding.pickBusinessLogoButton.setOnClickListener {
            logoPickerLauncher.launch(
                arrayOf(
                    "image/png",
                    "image/jpeg",
                    "image/webp",
                    "image/svg+xml",
                    "image/*",
                ),
            )
        }

        binding.editFtpButton.setOnClickListener { showFtpBackupSettingsDialog(currentState.settings) }
        binding.testFtpButton.setOnClickListener { testFtpBackup() }
        binding.runFtpButton.setOnClickListener { uploadFtpBackup() }
        binding.addCategoryButton.setOnClickListener { showCategoryDialog(null) }
        binding.addTaxRateButton.setOnClickListener { showTaxRateDialog(null) }

        viewLifecycleOwner.lifecycleScope.launch {
            // Every emission overwrites all form inputs and switches from state. Unsaved typing is
            // replaced whenever the state changes. currentState is kept so the dialogs and FTP
            // actions read the latest settings.
            viewModel.uiState.collectLatest { state ->
                currentState = state
                binding.adminStatusText.text = state.lastInfo ?: "Pripravljeno."
                binding.adminErrorText.text = state.error ?: ""
                binding.adminErrorText.visibility = if (state.error.isNullOrBlank()) View.GONE else View.VISIBLE
                binding.businessLogoPreview.render(state.settings)
                // A logo picked but not yet saved takes precedence over the stored logo when
                // naming it.
                binding.businessLogoName.text = when {
                    !selectedLogoName.isNullOrBlank() -> selectedLogoName
                    !state.settings.logoUrl.isNullOrBlank() -> "Shranjen logotip na backendu"
                    else -> "Logotip ni izbran."
                }
                binding.businessSettingsSummary.text = buildString {
                    // A null businessName shows "—". A blank one falls back to legalName.
                    appendLine("Prodajalec: ${state.settings.businessName?.ifBlank { state.settings.legalName } ?: "—"}")
                    appendLine("Davcni organ: ${state.settings.taxAuthorityName?.ifBlank { "—" } ?: "—"}")
                    appendLine("Naslov: ${state.settings.businessAddress.ifBlank { "—" }}")
                    appendLine("Logotip: ${if (state.settings.logoUrl.isNullOrBlank()) "ni nastavljen" else "prilagojen"}")
                    appendLine("FinaCom: TLS ${if (state.settings.fiscalTlsEnabled) "vklopljen" else "izklopljen"}")
                    appendLine("Popusti/promocije: ${if (state.settings.promotionsEnabled) "vklopljene" else "izklopljene"}")
                    appendLine("Odpiranje blagajne: ${if (state.settings.allowCashRegisterOpeningWithoutSale) "brez prodaje" else "po prodaji"}")
                }
                binding.backupSummary.text = buildBackupSummary(state.settings, lastBackupStatus)
                binding.businessLegalNameValue.text = state.settings.legalName.ifBlank { state.settings.businessName ?: "—" }
                binding.businessTaxNumberValue.text = state.settings.taxNumber?.ifBlank { "—" } ?: "—"
                binding.businessAddressValue.text = state.settings.businessAddress.ifBlank { "—" }
                binding.businessVatEnabledValue.text = if (state.settings.vatEnabled) "Da" else "Ne"
                binding.businessPromotionsValue.text = if (state.settings.promotionsEnabled) "Vklopljene" else "Izklopljene"
                binding.businessCashRegisterOpenValue.text = if (state.settings.allowCashRegisterOpeningWithoutSale) "Brez prodaje" else "Po prodaji"
                binding.businessCashRegisterOpenApprovalValue.text = state.settings.cashRegisterOpeningApprovedUserIdsCsv.ifBlank { "Vsi prijavljeni POS uporabniki" }
                binding.businessDisableDrawerValue.text = if (state.settings.disableCashRegisterDrawerButton) "Da" else "Ne"
                binding.businessCashRegisterOpenValue.text = if (state.settings.allowCashRegisterOpeningWithoutSale) "Brez prodaje" else "Po prodaji"
                binding.businessCashRegisterOpenApprovalValue.text = state.settings.cashRegisterOpeningApprovedUserIdsCsv.ifBlank { "Vsi POS uporabniki" }
                binding.businessDisableDrawerValue.text = if (state.settings.disableCashRegisterDrawerButton) "Da" else "Ne"
                binding.businessLegalNameInput.setText(state.settings.legalName)
                binding.businessTaxNumberInput.setText(state.settings.taxNumber.orEmpty())
                binding.businessAddressInput.setText(state.settings.businessAddress)
                binding.vatEnabledInput.isChecked = state.settings.vatEnabled
                binding.cashRegisterOpenWithoutSaleInput.isChecked = state.settings.allowCashRegisterOpeningWithoutSale
                binding.cashRegisterOpenApprovalsInput.setText(state.settings.cashRegisterOpeningApprovedUserIdsCsv)
                binding.disableCashRegisterDrawerButtonInput.isChecked = state.settings.disableCashRegisterDrawerButton
                binding.promotionsEnabledInput.isChecked = state.settings.promotionsEnabled
                // With no categories, joinToString yields an empty string, so the placeholder text
                // is shown instead.
                binding.categorySummary.text = state.categories.joinToString(separator = "\n") { category ->
                    "• ${category.name} | ${category.code.ifBlank { "—" }} | ${category.colorHex.ifBlank { "brez barve" }} | vrstni red ${category.sortOrder}"
                }.ifBlank { "Blagovne skupine se bodo prikazale po prvem zagonu strežnika." }
                binding.taxRateSummary.text = state.taxRates.joinToString(separator = "\n") { taxRate ->
                    "• ${taxRate.name} | ${taxRate.ratePercent}% | ${taxRate.taxTreatmentType}"
                }.ifBlank { "Davčne stopnje se bodo prikazale po prvem zagonu strežnika." }
            }
        }
    }

    private fun showFtpBackupSettingsDialog(existing: BusinessSettings) {
        // This local binding shadows the fragment binding. Inside this method, binding refers to
        // the dialog's views.
        val binding = DialogAdminFtpBackupSettingsBinding.inflate(layoutInflater)
        binding.hostInput.setText(existing.ftpBackupHost.orEmpty())
        binding.portInput.setText(existing.ftpBackupPort.toString())
        binding.usernameInput.setText(existing.ftpBackupUsername.orEmpty())
        binding.passwordInput.setText(existing.ftpBackupPassword.orEmpty())
        // An empty or missing root path is shown as "/".
        binding.rootPathInput.setText(existing.ftpBackupRootPath.orEmpty().ifBlank { "/" })
        // The port is passed as raw text. Parsing and validation are left to
        // saveFtpBackupSettings.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("FTP backup")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveFtpBackupSettings(
                    binding.hostInput.text?.toString().orEmpty(),
                    binding.portInput.text?.toString().orEmpty(),
                    binding.usernameInput.text?.toString().orEmpty(),
                    binding.passwordInput.text?.toString().orEmpty(),
                    binding.rootPathInput.text?.toString(),
                )
            }
            .show()
    }

    private fun testFtpBackup() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Settings are read once before the IO call, so a state change during the test does
            // not alter what is tested. The summary afterwards uses whatever state is current
            // then.
            val settings = currentState.settings
            val result = withContext(Dispatchers.IO) {
                appContainer.ftpBackupService.testConnection(settings)
            }
            lastBackupStatus = if (result.success) "Zadnji FTP test: USPESNO" else "Zadnji FTP test: NEUSPESNO"
            binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(if (result.success) "USPESNO" else "NEUSPESNO")
                .setMessage(result.message)
                .setPositiveButton("V redu", null)
                .show()
        }
    }

    private fun uploadFtpBackup() {
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = currentState.settings
            // Export, file naming and upload run inside one runCatching. Any exception becomes a
            // failed result carrying its message, or a fixed text if it has none, so the dialog
            // always shows.
            val result = runCatching {
                val payload = withContext(Dispatchers.IO) {
                    appContainer.catalogBackupManager.exportJson()
                }
                // buildFileName runs on the launching dispatcher. Only the export and the upload
                // are moved to IO.
                val fileName = appContainer.catalogBackupManager.buildFileName()
                withContext(Dispatchers.IO) {
                    appContainer.ftpBackupService.upload(settings, fileName, payload)
                }
            }.getOrElse { error ->
                RemoteBackupResult(false, error.message ?: "FTP backup ni uspel.")
            }
            lastBackupStatus = if (result.success) "Zadnji FTP backup: USPESNO" else "Zadnji FTP backup: NEUSPESNO"
            binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(if (result.success) "USPESNO" else "NEUSPESNO")
                .setMessage(result.message)
                .setPositiveButton("V redu", null)
                .show()
        }
    }

    private fun showCategoryDialog(existing: PosCategory?) {
        val binding = DialogAdminCategoryBinding.inflate(layoutInflater)
        binding.nameInput.setText(existing?.name.orEmpty())
        binding.sortOrderInput.setText(existing?.sortOrder?.toString().orEmpty())
        binding.codeInput.setText(existing?.code.orEmpty())
        binding.colorInput.setText(existing?.colorHex.orEmpty())
        bindColorInput(binding.colorInput, binding.colorPreview, binding.pickColorButton, "Barva skupine")
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nova blagovna skupina" else "Uredi blagovno skupino")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveCategory(
                    existing?.id,
                    binding.nameInput.text?.toString().orEmpty(),
                    binding.sortOrderInput.text?.toString().orEmpty(),
                    binding.colorInput.text?.toString(),
                    binding.codeInput.text?.toString(),
                )
            }
            .show()
        configureFormDialog(dialog)
    }

    private fun showTaxRateDialog(existing: PosTaxRate?) {
        val binding = DialogAdminTaxRateBinding.inflate(layoutInflater)
        // Label, rate percent and tax treatment type of each selectable preset.
        val presets = listOf(
            Triple("22,00 Osnovna", "22.00", "STANDARD"),
            Triple("9,50 Nizja", "9.50", "REDUCED"),
            Triple("5,00 Posebna", "5.00", "SPECIAL"),
        )

        // Out-of-range indices are ignored, leaving the fields unchanged.
        fun applyPreset(index: Int) {
            val preset = presets.getOrNull(index) ?: return
            binding.nameInput.setText(preset.first)
            binding.rateInput.setText(preset.second)
        }

        // Name and rate come only from the selected preset.
        binding.nameInput.isFocusable = false
        binding.nameInput.isFocusableInTouchMode = false
        binding.rateInput.isFocusable = false
        binding.rateInput.isFocusableInTouchMode = false
        binding.presetSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            presets.map { it.first },
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Matches the existing rate by tax treatment type and numeric value. compareTo is used
        // because BigDecimal equality also checks scale, so 9.5 would not equal "9.50". A new
        // rate, or one matching no preset, gives -1, which is raised to 0, the first preset
        // (22.00, STANDARD). Saving then rewrites that rate to the preset.
        val selectedIndex = presets.indexOfFirst { preset ->
            existing != null &&
                existing.taxTreatmentType == preset.third &&
                existing.ratePercent.compareTo(BigDecimal(preset.second)) == 0
        }.coerceAtLeast(0)
        binding.presetSpinner.setSelection(selectedIndex)
        binding.presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyPreset(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Fills name and rate straight away rather than waiting for the spinner listener, so the
        // fields already match the initial selection when the dialog shows.
        applyPreset(selectedIndex)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nova davcna stopnja" else "Uredi davcno stopnjo")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                val preset = presets.getOrNull(binding.presetSpinner.selectedItemPosition) ?: presets.first()
                viewModel.saveTaxRate(existing?.id, preset.first, preset.second, preset.third)
            }
            .show()
        configureFormDialog(dialog)
    }

}
