package si.fenrelor.next.ui.admin

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.launch
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import si.fenrelor.next.AppContainer
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.displayLabel
import si.fenrelor.next.databinding.DialogAdminFursSettingsBinding
import si.fenrelor.next.databinding.DialogAdminItemBinding
import si.fenrelor.next.databinding.FragmentAdminBinding
import si.fenrelor.next.databinding.ItemAdminEntryBinding
import si.fenrelor.next.furs.FursCertificateInstaller

class AdminFragment : Fragment() {
    private var _binding: FragmentAdminBinding? = null

    /**
     * Valid only while _binding is set. Access outside that window throws.
     */
    private val binding get() = _binding!!

    private val appContainer: AppContainer
        get() = (requireActivity().application as CashRegisterApplication).appContainer

    private val viewModel: AdminViewModel by viewModels {
        AdminViewModel.factory(appContainer)
    }

    /**
     * Picker and scanner results are written into whichever dialog is open. When this is null the
     * result is dropped.
     */
    private var activeFursDialogBinding: DialogAdminFursSettingsBinding? = null
    private var activeItemDialogBinding: DialogAdminItemBinding? = null
    private var activeItemImagePath: String? = null
    private var renderedTaxRates: List<PosTaxRate>? = null
    internal var currentState = AdminUiState()
    private var activeSection = AdminSection.CATALOG
    /**
     * The zone is set so Instant values can be formatted in the device's local date.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
    /**
     * Lazy because the context is not available while the fragment is being constructed.
     */
    private val certificateInstaller by lazy { FursCertificateInstaller(requireContext()) }

    /**
     * Result launchers are registered at construction, as AndroidX requires, before the fragment
     * reaches STARTED.
     */
    private val certificatePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Providers that offer no persistable grant throw here. The failure is ignored, and
            // the URI is still used while the current grant lasts.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            activeFursDialogBinding?.certificatePathInput?.setText(uri.toString())
        }
    }

    private val itemImagePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Same as for the certificate: the URI string is saved as the image path, so a lasting
            // read grant is requested but not required.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            val imagePath = uri.toString()
            // Stored before the preview so the value is kept even when no item dialog is open to
            // show it.
            activeItemImagePath = imagePath
            activeItemDialogBinding?.let { dialogBinding ->
                updateItemImagePreview(dialogBinding, imagePath)
            }
        }
    }

    /**
     * A cancelled or empty scan leaves the barcode already in the field untouched.
     */
    private val barcodeScanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf(String::isNotBlank)?.let { contents ->
            activeItemDialogBinding?.barcodeInput?.setText(contents)
        }
    }
    /**
     * Held while the user grants the install permission, so the same file can be installed once
     * the result comes back.
     */
    private var pendingUpdateApk: File? = null
    private var lastPremiseSubmissionStatus: String? = null
    private var lastBackupStatus: String? = null

    private val backupExportPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        uri?.let(::exportBackup)
    }

    private val backupImportPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // A failed persistable grant does not stop the import, which reads the file right
            // away.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            confirmImportBackup(uri)
        }
    }

    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result can arrive after the fragment is detached, when requireContext would throw.
        if (!isAdded) return@registerForActivityResult
        val context = requireContext()
        // The user returns from the system settings screen, so the install permission is checked
        // again rather than assumed.
        if (context.packageManager.canRequestPackageInstalls()) {
            pendingUpdateApk?.let(::launchApkInstaller)
        } else {
            Toast.makeText(context, "Dovoljenje za namestitev ni bilo vklopljeno.", Toast.LENGTH_LONG).show()
        }
    }

    private val userAdapter = AdminEntryAdapter(
        onEdit = ::showUserDialog,
        onDelete = ::confirmDeleteUser,
    )
    private val customerAdapter = AdminEntryAdapter(
        onEdit = ::showCustomerDialog,
        onDelete = ::confirmDeleteCustomer,
    )
    private val categoryAdapter = AdminEntryAdapter(
        onEdit = ::showCategoryDialog,
        onDelete = ::confirmDeleteCategory,
    )
    private val paymentMethodAdapter = AdminEntryAdapter(
        onEdit = ::showPaymentMethodDialog,
        onDelete = ::confirmDeletePaymentMethod,
    )
    private val itemAdapter = AdminEntryAdapter(
        onEdit = ::showItemDialog,
        onDelete = ::confirmDeleteItem,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAdminBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A recreated view starts with an empty tax-rate container, so the remembered list is
        // cleared to force the next emission to fill it.
        renderedTaxRates = null
        setupList(binding.userList, userAdapter)
        setupList(binding.customerList, customerAdapter)
        setupList(binding.categoryList, categoryAdapter)
        setupList(binding.paymentMethodList, paymentMethodAdapter)
        setupList(binding.itemList, itemAdapter)

        binding.showCatalogButton.setOnClickListener { switchSection(AdminSection.CATALOG) }
        binding.showSettingsButton.setOnClickListener { switchSection(AdminSection.SETTINGS) }
        binding.editCompanySettingsButton.setOnClickListener {
            showCompanySettingsDialog(currentState.settings)
        }
        binding.editFursSettingsButton.setOnClickListener {
            // FURS settings, premise preparation and the demo-data reset all sit behind the same
            // password prompt.
            requestFursPassword {
                showFursSettingsDialog(currentState.settings)
            }
        }
        binding.preparePremiseButton.setOnClickListener {
            requestFursPassword {
                prepareBusinessPremiseRegistration()
            }
        }
        binding.resetDemoDataButton.setOnClickListener {
            requestFursPassword { showResetDemoDataConfirmation() }
        }
        binding.editCardTerminalSettingsButton.setOnClickListener {
            showCardTerminalSettingsDialog(currentState.settings)
        }
        binding.editPrinterSettingsButton.setOnClickListener {
            showPrinterSettingsDialog(currentState.printerSettings)
        }
        binding.editOtherSettingsButton.setOnClickListener {
            showOtherSettingsDialog(currentState.settings)
        }
        binding.activateDeviceButton.setOnClickListener {
            showDeviceActivationDialog()
        }
        binding.importSetupPackageButton.setOnClickListener {
            showSetupPackageImportDialog()
        }
        binding.checkAppUpdateButton.setOnClickListener {
            checkForAppUpdate()
        }
        binding.exportBackupButton.setOnClickListener { startBackupExport() }
        binding.importBackupButton.setOnClickListener {
            backupImportPicker.launch(arrayOf("application/json", "*/*"))
        }
        binding.editFtpBackupSettingsButton.setOnClickListener {
            showFtpBackupSettingsDialog(currentState.settings)
        }
        binding.testFtpBackupButton.setOnClickListener { testFtpBackup() }
        binding.uploadFtpBackupButton.setOnClickListener { uploadFtpBackup() }
        binding.addUserButton.setOnClickListener { showUserDialog(null) }
        binding.addCustomerButton.setOnClickListener { showCustomerDialog(null) }
        binding.addCategoryButton.setOnClickListener { showCategoryDialog(null) }
        binding.addTaxRateButton.setOnClickListener { requestTaxRatePassword { showTaxRateDialog(null) } }
        binding.addPaymentMethodButton.setOnClickListener { showPaymentMethodDialog(null) }
        binding.addItemButton.setOnClickListener { showItemDialog(null) }
        // Re-applies the section that was selected before the view was recreated.
        switchSection(activeSection)

        viewLifecycleOwner.lifecycleScope.launch {
            // State is collected only while the view is started. Collection restarts on each start
            // and stops when the view stops.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    currentState = state
                    userAdapter.submitList(state.users)
                    customerAdapter.submitList(state.customers)
                    categoryAdapter.submitList(state.categories)
                    showTaxRates(state.taxRates)
                    paymentMethodAdapter.submitList(state.paymentMethods)
                    itemAdapter.submitList(state.items)
                    showSettings(
                        state.settings,
                        state.printerSettings,
                        state.version,
                        state.catalogDataVersion,
                        state.certificateStatus,
                        state.appVersionName,
                        state.appVersionCode,
                        state.appUpdates,
                        state.productionReadiness,
                    )
                    lastBackupStatus = state.backupExportStatus
                    showBackupExportStatus(state.backupExportStatus)
                    binding.activateDeviceButton.text =
                        if (state.settings.isDeviceActivated) "Ponovno poveži s NEXT programom" else "Poveži s NEXT programom"
                    lastPremiseSubmissionStatus = state.premiseSubmissionStatus
                    showPremiseSubmissionStatus(state.premiseSubmissionStatus)
                }
            }
        }
    }

    private fun setupList(recyclerView: RecyclerView, adapter: AdminEntryAdapter) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // Nested scrolling is turned off so these lists leave scrolling to the parent.
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun showTaxRates(taxRates: List<PosTaxRate>) {
        // The state flow re-emits whenever any field changes, so the tax-rate rows are rebuilt
        // only when the list itself differs from the one last drawn.
        if (renderedTaxRates == taxRates) return
        binding.taxRateList.removeAllViews()
        taxRates.forEach { rate ->
            val rowBinding = ItemAdminEntryBinding.inflate(layoutInflater, binding.taxRateList, false)
            // Fixed treatments cannot be edited or deleted. The click handlers check this again
            // even though the buttons are disabled.
            val fixed = rate.taxTreatmentType.isFixedTaxTreatment()
            rowBinding.title.text = rate.displayLabel()
            rowBinding.subtitle.text = if (fixed) "Fiksna neobdavcena stopnja" else "Urejanje z geslom"
            rowBinding.editButton.isEnabled = !fixed
            rowBinding.deleteButton.isEnabled = !fixed
            rowBinding.editButton.setOnClickListener { if (!fixed) editTaxRate(rate.id) }
            rowBinding.deleteButton.setOnClickListener {
                if (!fixed) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Izbriši stopnjo davka")
                        .setMessage("Želite izbrisati davčno stopnjo ${rate.displayLabel()}?")
                        .setPositiveButton("Izbriši") { _, _ ->
                            viewLifecycleOwner.lifecycleScope.launch {
                                viewModel.deleteTaxRate(rate.id)
                            }
                        }
                        .setNegativeButton("Prekliči", null)
                        .show()
                }
            }
            binding.taxRateList.addView(rowBinding.root)
        }
        // A copy is stored so the equality check compares against the rows actually drawn, not a
        // list that could change afterwards.
        renderedTaxRates = taxRates.toList()
    }

    private enum class AdminSection {
        CATALOG,
        SETTINGS,
    }

    private companion object {
        const val APK_HOST = "downloads.shop-till.example"
        const val LATEST_APK_URL = "https://downloads.shop-till.example/install/apk"

        // Upper bound for a downloaded update APK (100 MiB).
        const val MAX_APK_SIZE_BYTES = 104_857_600L
    }
}
