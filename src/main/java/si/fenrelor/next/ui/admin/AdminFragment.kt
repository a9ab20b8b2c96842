/*
 * Drives the administration screen of the point-of-sale app. It renders catalog lists and settings
 * summaries from the view model's state stream, and it opens one dialog per entity or settings
 * group that hands the typed values to AdminViewModel, which validates them, persists them and
 * reports each outcome as a toast through its events flow. currentState mirrors the latest emitted
 * AdminUiState, and edits, deletes and most dialogs read from it, so lookups by id only see what
 * the last collection delivered. Long-running work runs in the view lifecycle scope with its
 * blocking parts on the IO dispatcher: printer and terminal tests, FURS premise submission, backup
 * export and import, FTP, setup package import and the app update download. Activity result
 * launchers are registered as fields so they exist before the fragment is created, and their
 * results reach the open FURS or item dialog through the nullable active dialog fields, which
 * dismiss listeners clear.
 */
package si.fenrelor.next.ui.admin

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import si.fenrelor.next.AppContainer
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.backup.RemoteBackupResult
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.model.TaxTreatmentTypes
import si.fenrelor.next.core.model.displayLabel
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber
import si.fenrelor.next.core.printer.ReceiptPrintResult
import si.fenrelor.next.core.printer.ReceiptPrintStatus
import si.fenrelor.next.databinding.DialogAdminCardTerminalSettingsBinding
import si.fenrelor.next.databinding.DialogAdminCategoryBinding
import si.fenrelor.next.databinding.DialogAdminColorPickerBinding
import si.fenrelor.next.databinding.DialogAdminCompanySettingsBinding
import si.fenrelor.next.databinding.DialogAdminFtpBackupSettingsBinding
import si.fenrelor.next.databinding.DialogAdminFursSettingsBinding
import si.fenrelor.next.databinding.DialogAdminItemBinding
import si.fenrelor.next.databinding.DialogAdminOtherSettingsBinding
import si.fenrelor.next.databinding.DialogAdminPaymentMethodBinding
import si.fenrelor.next.databinding.DialogAdminPrinterSettingsBinding
import si.fenrelor.next.databinding.DialogAdminTaxRateBinding
import si.fenrelor.next.databinding.DialogAdminUserBinding
import si.fenrelor.next.databinding.FragmentAdminBinding
import si.fenrelor.next.databinding.ItemAdminEntryBinding
import si.fenrelor.next.furs.FursCertificateInstaller
import si.fenrelor.next.furs.SubmittedBusinessPremiseRegistration
import si.fenrelor.next.payment.TerminalConnectionTestResult

// Tax treatments whose rate cannot be chosen freely
internal fun String.isFixedTaxTreatment(): Boolean = this in setOf("EXEMPT", "NONTAXABLE", "OTHER_TAX")

/**
 * Catalog and settings dialogs save through view model methods, so validation sits in two places:
 * the quick checks here that keep a dialog open, and the view model's checks that report through
 * toasts after a dialog has closed.
 */
class AdminFragment : Fragment() {
    // Backing field for the view binding; it is non-null only between onCreateView and
    // onDestroyView.
    private var _binding: FragmentAdminBinding? = null

    // Throws if read outside that window, so code that can outlive the view must run in
    // viewLifecycleOwner's scope, which is cancelled when the view is destroyed.
    private val binding get() = _binding!!

    // Resolved from the application on every access, so it needs the fragment to be attached to an
    // activity; reading it from a detached fragment throws.
    private val appContainer: AppContainer
        get() = (requireActivity().application as CashRegisterApplication).appContainer

    // Created through the factory on first access and scoped to the fragment, not its view, so the
    // same instance and its running uiState survive view re-creation.
    private val viewModel: AdminViewModel by viewModels {
        AdminViewModel.factory(appContainer)
    }

    // Set only while the FURS dialog is open, so the certificate picker result can be written into
    // that dialog's path field; a result that arrives after dismissal finds null and is dropped.
    private var activeFursDialogBinding: DialogAdminFursSettingsBinding? = null
    // Binding of the open item dialog, read by the image picker and barcode scanner callbacks and
    // cleared by that dialog's dismiss listener.
    private var activeItemDialogBinding: DialogAdminItemBinding? = null
    // Image URI string chosen for the item being edited; it is kept outside the dialog views
    // because the picker result arrives asynchronously, and it is read when the item is saved.
    private var activeItemImagePath: String? = null
    // Tax rate list last drawn into taxRateList; it is compared on each emission so that an
    // identical list does not rebuild the rows.
    private var renderedTaxRates: List<PosTaxRate>? = null
    // Latest state received from the view model; until the first emission it holds empty lists and
    // the default settings, which is what a button tapped that early will see.
    internal var currentState = AdminUiState()
    // Kept as a fragment field rather than in the view, so the shown section survives view
    // re-creation and is restored at the end of onViewCreated.
    private var activeSection = AdminSection.CATALOG
    // The zone is required because formatting an Instant with day, month and year fields throws
    // without one; the device's zone decides the date in the backup file name and in the
    // certificate expiry toast.
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
    // Lazy because requireContext cannot be called while fields are initialised, before the
    // fragment is attached.
    private val certificateInstaller by lazy { FursCertificateInstaller(requireContext()) }

    // The chosen document URI becomes the certificate path text; when that text differs from the
    // stored path, the FURS save handler installs it as a new certificate.
    private val certificatePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // A persistable read grant keeps the URI readable after the app restarts; providers
            // that refuse persistable grants throw, and runCatching ignores that so the URI is
            // still filled in.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            activeFursDialogBinding?.certificatePathInput?.setText(uri.toString())
        }
    }

    // Follows the same flow as the certificate picker, but for item images; the URI string itself
    // is stored as the image path, so later reads of it depend on the persistable grant.
    private val itemImagePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            val imagePath = uri.toString()
            activeItemImagePath = imagePath
            // The preview is refreshed only while an item dialog's binding is set.
            activeItemDialogBinding?.let { dialogBinding ->
                updateItemImagePreview(dialogBinding, imagePath)
            }
        }
    }

    // A cancelled scan returns null contents and a blank result is ignored, so only a real code
    // replaces the barcode field of the open item dialog.
    private val barcodeScanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf(String::isNotBlank)?.let { contents ->
            activeItemDialogBinding?.barcodeInput?.setText(contents)
        }
    }
    // APK waiting to be installed; it is kept so installPermissionLauncher can continue the
    // install after the user returns from the permission screen.
    private var pendingUpdateApk: File? = null
    // In-memory status line appended to the FURS summary; it is lost when the fragment is
    // recreated.
    private var lastPremiseSubmissionStatus: String? = null
    // In-memory status line of the last backup export, import, FTP test or FTP upload, appended to
    // the backup summary.
    private var lastBackupStatus: String? = null

    // Opens the system save dialog with a JSON MIME type and the suggested name passed to launch;
    // a null URI means the user cancelled, and nothing is exported.
    private val backupExportPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        uri?.let(::exportBackup)
    }

    // Launched with JSON and with any type, so backup files listed under another MIME type can
    // also be chosen.
    private val backupImportPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // The import runs only after the user confirms, because it overwrites the current
            // catalog data and settings.
            confirmImportBackup(uri)
        }
    }

    // Runs when the user comes back from the unknown-sources settings screen; the result code is
    // ignored and the permission is checked again directly.
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result can arrive after the fragment was removed, when requireContext would throw.
        if (!isAdded) return@registerForActivityResult
        val context = requireContext()
        if (context.packageManager.canRequestPackageInstalls()) {
            // Resumes the pending install; with no pending APK nothing happens.
            pendingUpdateApk?.let(::launchApkInstaller)
        } else {
            Toast.makeText(context, "Dovoljenje za namestitev ni bilo vklopljeno.", Toast.LENGTH_LONG).show()
        }
    }

    // The adapters live as long as the fragment and are attached to new RecyclerViews each time
    // the view is created; their callbacks receive only the row id, which is resolved against
    // currentState.
    private val userAdapter = AdminEntryAdapter(
        onEdit = ::editUser,
        onDelete = ::deleteUser,
    )
    private val customerAdapter = AdminEntryAdapter(
        onEdit = ::editCustomer,
        onDelete = ::deleteCustomer,
    )
    private val categoryAdapter = AdminEntryAdapter(
        onEdit = ::editCategory,
        onDelete = ::deleteCategory,
    )
    private val paymentMethodAdapter = AdminEntryAdapter(
        onEdit = ::editPaymentMethod,
        onDelete = ::deletePaymentMethod,
    )
    private val itemAdapter = AdminEntryAdapter(
        onEdit = ::editItem,
        onDelete = ::deleteItem,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAdminBinding.inflate(inflater, container, false)
        return binding.root
    }

    // Wires the lists and buttons, then starts collecting from the view model; every listener
    // reads currentState at click time, not the state at the time of wiring.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The new view's tax rate container starts empty, so the cache must be cleared, or an
        // unchanged list would leave the container blank.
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
        // FURS settings, premise registration and the demo reset all sit behind the
        // protected-action prompt.
        binding.editFursSettingsButton.setOnClickListener {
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
        // Applies the visibility of the remembered section, which is CATALOG on a fresh fragment.
        switchSection(activeSection)

        // Collection runs only while the view is at least STARTED and restarts when the view comes
        // back, so the screen is redrawn from the latest state after the user returns to it.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collector gets its own child coroutine because collect never returns on
                // these flows; a second collect in the same coroutine would never start.
                launch {
                    viewModel.uiState.collect { state ->
                        currentState = state
                        // All summaries are rebuilt on each emission; the status lines kept in
                        // fragment fields are passed in so they survive state updates.
                        binding.companySummary.text = buildCompanySummary(state.settings)
                        binding.fursSummary.text = buildFursSummary(state.settings, lastPremiseSubmissionStatus)
                        // Demo data reset is only offered in the FURS test environment.
                        binding.resetDemoDataButton.visibility =
                            if (state.settings.fursEnvironment == "TEST") View.VISIBLE
                            else View.GONE
                        binding.cardTerminalSummary.text = buildCardTerminalSummary(state.settings)
                        binding.printerSummary.text = buildPrinterSummary(state.printerSettings)
                        binding.otherSettingsSummary.text = buildOtherSettingsSummary(state.settings)
                        binding.backupSummary.text = buildBackupSummary(state.settings, lastBackupStatus)

                        // Example: an active admin with code 7 gets the subtitle "Koda: 7 | Admin
                        // | Aktiven"; listOfNotNull drops the parts for missing values.
                        userAdapter.submitList(state.users.map { user ->
                            AdminRowUi(
                                id = user.id,
                                title = user.displayName,
                                subtitle = listOfNotNull(
                                    user.code?.let { "Koda: $it" },
                                    user.taxIdentificationNumber?.let { "Davcna: $it" },
                                    if (user.isAdmin) "Admin" else null,
                                    if (user.isActive) "Aktiven" else "Neaktiven"
                                ).joinToString(" | ")
                            )
                        })

                        // The sort order is always shown; the code and the color are shown only
                        // when set.
                        categoryAdapter.submitList(state.categories.map { category ->
                            AdminRowUi(
                                id = category.id,
                                title = category.name,
                                subtitle = listOfNotNull(
                                    "Sort: ${category.sortOrder}",
                                    category.code?.let { "Koda: $it" },
                                    category.colorHex?.let { "Barva: $it" }
                                ).joinToString(" | ")
                            )
                        })

                        // Tax rates go into a plain container with one inflated row per rate; see
                        // showTaxRates.
                        showTaxRates(state.taxRates)

                        // Every part is non-null, so listOf is enough. Example: an active cash
                        // method with code CASH and sort order 1 shows "Gotovina | Aktiven | Koda:
                        // CASH | Sort: 1".
                        paymentMethodAdapter.submitList(state.paymentMethods.map { method ->
                            AdminRowUi(
                                id = method.id,
                                title = method.name,
                                subtitle = listOf(
                                    if (method.isCash) "Gotovina" else "Negotovinsko",
                                    if (method.isActive) "Aktiven" else "Neaktiven",
                                    "Koda: ${method.code}",
                                    "Sort: ${method.sortOrder}"
                                ).joinToString(" | ")
                            )
                        })

                        // toPlainString keeps prices out of exponent form, so a value held as 1E+1
                        // prints "10"; categoryName is empty when the item's category no longer
                        // exists.
                        itemAdapter.submitList(state.items.map { ui ->
                            AdminRowUi(
                                id = ui.item.id,
                                title = ui.item.name,
                                subtitle = listOf(
                                    "${ui.item.price.toPlainString()} EUR",
                                    ui.categoryName,
                                    ui.item.taxRate.displayLabel()
                                ).joinToString(" | ")
                            )
                        })

                        // Only the contact fields that are set are joined, so a customer with
                        // nothing but a name shows an empty subtitle.
                        customerAdapter.submitList(state.customers.map { customer ->
                            AdminRowUi(
                                id = customer.id,
                                title = customer.name,
                                subtitle = listOfNotNull(
                                    customer.shortName,
                                    customer.taxNumber?.let { "Davcna: $it" },
                                    customer.registrationNumber?.let { "Maticna: $it" },
                                    customer.city,
                                    customer.activityCode,
                                    customer.phone,
                                    customer.email
                                ).joinToString(" | ")
                            )
                        })
                    }
                }

                launch {
                    // Messages have no replay, so those emitted while the view is stopped and
                    // nothing collects are never shown.
                    viewModel.events.collect { message ->
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // Each list gets a vertical LinearLayoutManager; nested scrolling is turned off so the list
    // does not run its own nested scroll inside the enclosing layout.
    private fun setupList(recyclerView: RecyclerView, adapter: AdminEntryAdapter) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    // Rebuilds the tax rate rows only when the list differs from the one last drawn, comparing the
    // lists element by element with equals.
    private fun showTaxRates(taxRates: List<PosTaxRate>) {
        if (renderedTaxRates == taxRates) return
        binding.taxRateList.removeAllViews()
        taxRates.forEach { rate ->
            val rowBinding = ItemAdminEntryBinding.inflate(layoutInflater, binding.taxRateList, false)
            // Fixed treatments (see isFixedTaxTreatment) get disabled edit and delete buttons; the
            // click handlers check the flag again, and editTaxRate and deleteTaxRate check it a
            // third time against the current state.
            val fixed = rate.taxTreatmentType.isFixedTaxTreatment()
            rowBinding.title.text = rate.displayLabel()
            rowBinding.subtitle.text = if (fixed) "Fiksna neobdavcena stopnja" else "Urejanje z geslom"
            rowBinding.editButton.isEnabled = !fixed
            rowBinding.deleteButton.isEnabled = !fixed
            rowBinding.editButton.setOnClickListener { if (!fixed) editTaxRate(rate.id) }
            rowBinding.deleteButton.setOnClickListener { if (!fixed) deleteTaxRate(rate.id) }
            binding.taxRateList.addView(rowBinding.root)
        }
        // A copy is cached so that later changes to the source list cannot make the cache look
        // current.
        renderedTaxRates = taxRates.toList()
    }

    // The button of the section already shown is disabled, so only the other button can be
    // pressed.
    private fun switchSection(section: AdminSection) {
        activeSection = section
        binding.catalogSection.isVisible = section == AdminSection.CATALOG
        binding.settingsSection.isVisible = section == AdminSection.SETTINGS
        binding.showCatalogButton.isEnabled = section != AdminSection.CATALOG
        binding.showSettingsButton.isEnabled = section != AdminSection.SETTINGS
    }

    // An id missing from currentState passes null, which opens the dialog in create mode instead
    // of doing nothing; the same holds for customers, categories, payment methods and items.
    fun editUser(id: Long) {
        showUserDialog(currentState.users.firstOrNull { it.id == id })
    }

    fun editCustomer(id: Long) {
        showCustomerDialog(currentState.customers.firstOrNull { it.id == id })
    }

    // Unlike edits, deletes return silently when the id is not found.
    fun deleteCustomer(id: Long) {
        val customer = currentState.customers.firstOrNull { it.id == id } ?: return
        showDeleteConfirmation(
            title = "Izbrisi stranko",
            message = "Ali zelis izbrisati stranko ${customer.name}?",
        ) { viewModel.deleteCustomer(id) }
    }

    // Builds its form in code, with one EditText per label and the input type and starting text
    // chosen by label. The save handler reads the inputs by position (name at 0, tax number at 4,
    // and so on), so the order of the labels must match those indices.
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
            // For a new customer every value is null, which leaves the field empty.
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
        // Stacks the inputs vertically; each is 60 dp high, converted to pixels with the screen
        // density.
        val content = LinearLayout(requireContext()).apply { orientation=LinearLayout.VERTICAL; setPadding(24,8,24,0); val height=(60*resources.displayMetrics.density).toInt(); inputs.forEach{addView(it,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height))} }
        // The positive button gets a null listener here and a real one after show, because a
        // listener given to the builder would dismiss the dialog even when validation fails.
        val dialog = MaterialAlertDialogBuilder(requireContext()).setTitle(if(existing==null)"Nova stranka" else "Uredi stranko").setView(content).setNegativeButton(R.string.cancel_action,null).setPositiveButton("Shrani",null).create()
        // Set in OnShowListener because getButton returns the button only once the dialog is
        // shown.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A blank name marks the field with an error and keeps the dialog open.
            val name = inputs[0].text.toString().trim(); if(name.isBlank()){inputs[0].error="Vnesi naziv stranke"; return@setOnClickListener}
            val tax = inputs[4].text.toString().trim()
            // The tax number is optional; when present, it must pass the checksum check or the
            // dialog stays open.
            if(tax.isNotBlank() && !isValidSlovenianTaxNumber(tax)){inputs[4].error="Napa\u010dna dav\u010dna \u0161tevilka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"; return@setOnClickListener}
            // id 0 marks a new customer. Fields the form does not edit are copied from the
            // existing record so that saving does not clear them; a new customer gets customerType
            // COMPANY and isVatRegistered false. Edited text is saved as typed, so a cleared field
            // becomes an empty string, not null.
            viewModel.saveCustomer(PosCustomer(id=existing?.id ?: 0,name=name,address=inputs[1].text.toString(),postalCode=inputs[2].text.toString(),city=inputs[3].text.toString(),taxNumber=tax,vatId=inputs[5].text.toString(),email=inputs[6].text.toString(),phone=inputs[7].text.toString(),shortName=existing?.shortName,registrationNumber=existing?.registrationNumber,activityCode=existing?.activityCode,activityDescription=existing?.activityDescription,bankAccountsJson=existing?.bankAccountsJson,isVatRegistered=existing?.isVatRegistered ?: false,subjectType=existing?.subjectType,ddvGroupRole=existing?.ddvGroupRole,sourceDataJson=existing?.sourceDataJson,customerType=existing?.customerType ?: "COMPANY")); dialog.dismiss()}}
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the lower inputs stay
        // reachable.
        dialog.show(); dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun editCategory(id: Long) {
        showCategoryDialog(currentState.categories.firstOrNull { it.id == id })
    }

    // A fixed rate is refused with a toast before any password prompt; other rates need the
    // protected-action prompt before the dialog opens.
    private fun editTaxRate(id: Long) {
        val existing = currentState.taxRates.firstOrNull { it.id == id } ?: return
        if (existing.taxTreatmentType.isFixedTaxTreatment()) {
            Toast.makeText(requireContext(), "Oprosceno, neobdavceno in ostalo so fiksne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }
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

    // The order is: fixed-rate check, then the password prompt, then the delete confirmation; only
    // the last step calls the view model.
    private fun deleteTaxRate(id: Long) {
        val rate = currentState.taxRates.firstOrNull { it.id == id } ?: return
        if (rate.taxTreatmentType.isFixedTaxTreatment()) {
            Toast.makeText(requireContext(), "Oprosceno, neobdavceno in ostalo so fiksne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }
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

    // Prefills the form from the settings passed in; nullable fields show as empty text.
    private fun showCompanySettingsDialog(settings: BusinessSettings) {
        val dialogBinding = DialogAdminCompanySettingsBinding.inflate(layoutInflater).apply {
            companyNameInput.setText(settings.companyName)
            storeNameInput.setText(settings.storeName.orEmpty())
            companyAddressInput.setText(settings.companyAddress.orEmpty())
            companyPostalCodeInput.setText(settings.companyPostalCode.orEmpty())
            companyCityInput.setText(settings.companyCity.orEmpty())
            companyTaxNumberInput.setText(settings.companyTaxNumber)
            pe1Input.setText(settings.pe1.orEmpty())
            pe2Input.setText(settings.pe2.orEmpty())
            isVatRegisteredCheck.isChecked = settings.isVatRegistered
        }

        // show() returns the dialog already visible, so the positive button can be replaced right
        // after.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Podjetje")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()
        // The dialog stays open while the tax number is invalid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Not trimmed here; the view model checks the value again and stores only its digits.
            val taxNumber = dialogBinding.companyTaxNumberInput.text?.toString().orEmpty()
            if (!isValidSlovenianTaxNumber(taxNumber)) {
                dialogBinding.companyTaxNumberInput.error = "Napa\u010dna dav\u010dna \u0161tevilka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"
                return@setOnClickListener
            }
            // Optional fields are passed as the field text, so a cleared field arrives as an empty
            // string rather than null.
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
            // Closes as soon as the call returns; the view model's own checks, such as a blank
            // company name, and the result of the save are reported through toasts.
            dialog.dismiss()
        }
    }

    // Fills the FURS form from the stored settings and configures four spinners from value lists.
    // On save it resolves the certificate path and password before handing everything to
    // saveFursSettings, whose false result keeps the dialog open.
    private fun showFursSettingsDialog(existing: BusinessSettings) {
        val dialogBinding = DialogAdminFursSettingsBinding.inflate(layoutInflater)
        // Published so the certificate picker callback can write into this dialog; the dismiss
        // listener resets it.
        activeFursDialogBinding = dialogBinding
        dialogBinding.businessPremiseIdInput.setText(existing.businessPremiseId)
        dialogBinding.electronicDeviceIdInput.setText(existing.electronicDeviceId)
        dialogBinding.premiseStreetInput.setText(existing.premiseStreet ?: "")
        dialogBinding.premiseHouseNumberInput.setText(existing.premiseHouseNumber ?: "")
        // The community falls back to the city when none is stored, so a premise with a city but
        // no community shows the city.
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
        // Shows the start number as text; on save, text that does not parse becomes 0.
        dialogBinding.invoiceCounterStartInput.setText(existing.invoiceCounterStart.toString())
        dialogBinding.certificatePathInput.setText(existing.certificatePath ?: "")
        dialogBinding.certificatePasswordInput.setText(existing.certificatePassword ?: "")

        // Values and labels are parallel lists: the spinner shows a label, and the save reads the
        // value at the same position.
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
        // A stored value that is not in the list gives index -1, which is coerced to 0, so the
        // spinner shows STALNI.
        dialogBinding.premiseTypeSpinner.setSelection(premiseTypeValues.indexOf(existing.premiseType).coerceAtLeast(0))
        // Fires on each selection, including the initial one after layout; only STALNI enables the
        // address and real-estate inputs.
        dialogBinding.premiseTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateRealEstateInputs(dialogBinding, premiseTypeValues.getOrNull(position) == "STALNI")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Applied once up front so the inputs are right before the spinner's first callback.
        updateRealEstateInputs(dialogBinding, existing.premiseType == "STALNI")

        // B and C are the two numbering modes offered; an unknown stored mode shows B.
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
        // An unknown stored environment shows TEST.
        dialogBinding.environmentSpinner.setSelection(environmentValues.indexOf(existing.fursEnvironment).coerceAtLeast(0))

        val tlsValues = listOf("TLS_1_2", "TLS_1_3")
        dialogBinding.tlsSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            tlsValues
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        dialogBinding.tlsSpinner.setSelection(tlsValues.indexOf(existing.tlsMode).coerceAtLeast(0))

        // Opens the document picker for any type; the chosen URI string reaches the path field
        // through certificatePicker.
        dialogBinding.selectCertificateButton.setOnClickListener {
            certificatePicker.launch(arrayOf("*/*"))
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("FURS")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .create()
        dialog.show()

        // Replaces the default handler, so a failed check keeps the dialog open.
        val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        saveButton.setOnClickListener {
            // Resolving the certificate: a blank path saves no certificate and no password; a path
            // equal to the stored one keeps it; any other path is installed now with the typed
            // password. Example: stored path P, field still P, password blank, so the stored path
            // and the stored password are kept.
            val typedPath = dialogBinding.certificatePathInput.text?.toString().orEmpty().trim()
            val storedPath = existing.certificatePath.orEmpty().trim()
            val typedPassword = dialogBinding.certificatePasswordInput.text?.toString().orEmpty()
            val storedPassword = existing.certificatePassword.orEmpty()
            val saveCertificatePath = when {
                typedPath.isBlank() -> null
                typedPath == storedPath -> storedPath
                else -> {
                    // Installation runs synchronously inside the click handler; a failure shows
                    // its message and leaves the dialog open.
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
                    // Cannot throw here, because a failure has already returned above.
                    val installedCertificate = installed.getOrThrow()
                    Toast.makeText(
                        requireContext(),
                        "Certifikat ${installedCertificate.info.alias} velja do ${dateFormatter.format(
                            Instant.ofEpochMilli(installedCertificate.info.validToEpochMillis)
                        )}.",
                        Toast.LENGTH_LONG
                    ).show()
                    // The saved path is the one the installer returns, not the picked URI.
                    installedCertificate.installedPath
                }
            }
            // Password rules: no certificate means null; a typed password wins; a new path with a
            // blank password stops the save, and the install above has already run by then;
            // otherwise the stored password is kept, or null when it is blank.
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

            // Falls back to TEST when nothing is selected.
            val selectedEnvironment = environmentValues.getOrNull(
                dialogBinding.environmentSpinner.selectedItemPosition
            ) ?: "TEST"

            // Reads the inputs only when called, so in the production switch below it uses
            // whatever the fields hold once the demo reset has finished. It returns the view
            // model's verdict, where true means the save was started, not that it finished.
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
                    fursEnvironment = selectedEnvironment,
                    tlsMode = tlsValues.getOrNull(dialogBinding.tlsSpinner.selectedItemPosition) ?: "TLS_1_2"
                )
            }

            // Switching from TEST to PRODUCTION first asks for confirmation, then clears the demo
            // receipts, and only after the reset succeeds does it save and close; a failed reset
            // leaves the settings unsaved and the dialog open.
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

        // Clears the published binding whether the dialog was saved or cancelled.
        dialog.setOnDismissListener {
            activeFursDialogBinding = null
        }
    }

    // Inside this method, binding is the dialog's binding and shadows the fragment's view binding.
    private fun showPrinterSettingsDialog(existing: PrinterSettings) {
        val binding = DialogAdminPrinterSettingsBinding.inflate(layoutInflater)
        // Modes and labels are parallel lists read by position.
        val printerModes = listOf("PREVIEW", "SUNMI", "ESC_POS_LAN", "ESC_POS_BLUETOOTH", "ESC_POS_USB")
        val printerModeLabels = listOf(
            "Predogled",
            "SUNMI vgrajeni tiskalnik",
            "ESC/POS LAN",
            "ESC/POS Bluetooth",
            "ESC/POS USB"
        )
        // Characters per line for the two paper labels, by position: 32 for 58 mm and 42 for 80
        // mm.
        val printerLineWidths = listOf(32, 42)

        binding.printerModeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            printerModeLabels
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.lineWidthSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            listOf("58 mm", "80 mm")
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.printerModeSpinner.setSelection(printerModes.indexOf(existing.printerMode).coerceAtLeast(0))
        // Any width of 42 or more shows 80 mm. Example: a stored width of 48 shows 80 mm and is
        // saved back as 42.
        binding.lineWidthSpinner.setSelection(if (existing.lineWidth >= 42) 1 else 0)
        binding.printerNameInput.setText(existing.printerName)
        binding.printerAddressInput.setText(existing.printerAddress.orEmpty())
        binding.printerPortInput.setText(existing.printerPort.toString())
        binding.autoPrintSwitch.isChecked = existing.autoPrintEnabled

        // Shows the address field for the three ESC/POS modes and the port field only for LAN, and
        // swaps the hints to suit the mode; hidden fields keep their text and are still read on
        // save.
        fun refreshPrinterFields() {
            val mode = printerModes.getOrNull(binding.printerModeSpinner.selectedItemPosition) ?: "PREVIEW"
            val showAddress = mode in setOf("ESC_POS_LAN", "ESC_POS_BLUETOOTH", "ESC_POS_USB")
            val showPort = mode == "ESC_POS_LAN"
            binding.printerAddressLayout.isVisible = showAddress
            binding.printerPortLayout.isVisible = showPort
            binding.printerAddressLayout.hint = when (mode) {
                "ESC_POS_LAN" -> "Naslov ali MAC tiskalnika"
                "ESC_POS_BLUETOOTH" -> "Bluetooth MAC naslov"
                "ESC_POS_USB" -> "USB ID ali vendor:product"
                else -> "Naslov ali MAC tiskalnika"
            }
            binding.printerHintText.text = when (mode) {
                "SUNMI" -> "SUNMI nacin je pripravljen za namenski SDK oziroma print service. To je prava izbira za Sunmi P2."
                "ESC_POS_LAN" -> "Za mrezni ESC/POS vnesi IP ali hostname printerja, port pa je navadno 9100."
                "ESC_POS_BLUETOOTH" -> "Za Bluetooth vnesi MAC naslov printerja, npr. 00:11:22:33:44:55."
                "ESC_POS_USB" -> "Za USB vnesi device ID ali vendor:product, npr. 04b8:0e15."
                else -> "Predogled ne tiska, samo pripravi racun za pregled."
            }
        }

        binding.printerModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshPrinterFields()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Called once so the visibility is right before the spinner reports its first selection.
        refreshPrinterFields()

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Tiskalniki")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani", null)
            .show()

        // Tests what is typed, not what is saved. The button stays disabled until
        // showPrinterTestResult re-enables it, so a second test cannot start while one is running.
        binding.testPrinterButton.setOnClickListener {
            val settings = currentPrinterSettingsOrNull(binding, printerModes, printerLineWidths) ?: return@setOnClickListener
            if (settings.printerName.isBlank()) {
                Toast.makeText(requireContext(), "Naziv tiskalnika je obvezen.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            binding.testPrinterButton.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                showPrinterTestResult(binding, settings)
            }
        }
        // Runs the same checks as the test button. Port and width are turned back into strings
        // because the view model parses and checks them again, together with the address rule for
        // the ESC/POS modes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val settings = currentPrinterSettingsOrNull(binding, printerModes, printerLineWidths) ?: return@setOnClickListener
            if (settings.printerName.isBlank()) {
                Toast.makeText(requireContext(), "Naziv tiskalnika je obvezen.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.savePrinterSettings(
                printerMode = settings.printerMode,
                printerName = settings.printerName,
                printerAddress = settings.printerAddress,
                printerPort = settings.printerPort.toString(),
                lineWidth = settings.lineWidth.toString(),
                autoPrintEnabled = settings.autoPrintEnabled
            )
            // Closes even when the view model then rejects the values; that rejection arrives as a
            // toast.
            dialog.dismiss()
        }
    }

    // Builds unsaved PrinterSettings from the dialog, or returns null after a toast when the port
    // is outside 1–65535. A blank port means 9100: "" becomes 9100, while "70000" and "abc" are
    // rejected. The port is checked even in modes where its field is hidden.
    private fun currentPrinterSettingsOrNull(
        binding: DialogAdminPrinterSettingsBinding,
        printerModes: List<String>,
        printerLineWidths: List<Int>
    ): PrinterSettings? {
        val port = binding.printerPortInput.text?.toString()?.trim().orEmpty().ifBlank { "9100" }.toIntOrNull()
        if (port == null || port !in 1..65535) {
            Toast.makeText(requireContext(), "Vrata tiskalnika morajo biti med 1 in 65535.", Toast.LENGTH_SHORT).show()
            return null
        }
        return PrinterSettings(
            printerMode = printerModes.getOrNull(binding.printerModeSpinner.selectedItemPosition) ?: "PREVIEW",
            printerName = binding.printerNameInput.text?.toString().orEmpty(),
            printerAddress = binding.printerAddressInput.text?.toString(),
            printerPort = port,
            lineWidth = printerLineWidths.getOrNull(binding.lineWidthSpinner.selectedItemPosition) ?: 32,
            autoPrintEnabled = binding.autoPrintSwitch.isChecked
        )
    }

    // Sample one-line closed order used to print a test receipt.
    private fun buildPrinterTestOrder(): ClosedOrder {
        // Uses the first stored cashier, or a built-in placeholder when none exist, so a test
        // print works on an empty setup. This placeholder and the objects below are built
        // positionally, so any change to those constructors' parameter order must be mirrored
        // here.
        val user = currentState.users.firstOrNull()
            ?: PosUser(0L, "Test", "Blagajna", "", null, null, null, true, true, true, "TEST")
        // The tax rate and the payment method use the same fallback pattern.
        val taxRate = currentState.taxRates.firstOrNull()
            ?: PosTaxRate(0L, "22,00 Osnovna", BigDecimal("22.00"), "STANDARD")
        val paymentMethod = currentState.paymentMethods.firstOrNull()
            ?: PosPaymentMethod(0L, "Gotovina", "CASH", 0, true, true)
        // One active item priced 1.00, used for the single order line.
        val item = PosItem(
            0L, "TEST TISKALNIKA", "kos", BigDecimal("1.00"), null, 0L, taxRate, null, true, "BLAGO",
            false, false, null, 0, null, null, null, null, null
        )
        val line = OrderLineDraft(1L, item, 1, BigDecimal("1.00"), BigDecimal.ZERO, null)
        // The totals are fixed values and are not computed from the line.
        val totals = OrderTotals(BigDecimal("1.00"), BigDecimal.ZERO, BigDecimal("0.18"), BigDecimal("1.00"))
        // Assembles the order positionally from the test line, one payment covering the whole
        // total, and the current time as its timestamp.
        return ClosedOrder(
            -1L, 0, user, user.displayName, null, null, "", "",
            paymentMethod,
            listOf(OrderPayment(paymentMethod, totals.total)),
            listOf(line),
            totals,
            Instant.now(),
            null, null,
            totals.total,
            BigDecimal.ZERO,
            null, null, null, false, null, null, null, null, null
        )
    }

    // The Intent switch decides which fields are visible. Save goes through a builder-level
    // listener, so the dialog always closes and the view model's checks report through toasts.
    private fun showCardTerminalSettingsDialog(existing: BusinessSettings) {
        val binding = DialogAdminCardTerminalSettingsBinding.inflate(layoutInflater)
        binding.cardTerminalEnabledSwitch.isChecked = existing.cardTerminalEnabled
        binding.cardTerminalIntentSwitch.isChecked = existing.cardTerminalUseIntent
        binding.cardTerminalPackageInput.setText(existing.cardTerminalAppPackage.orEmpty())
        binding.cardTerminalIpInput.setText(existing.cardTerminalIpAddress.orEmpty())
        binding.cardTerminalPortInput.setText(existing.cardTerminalPort.toString())
        binding.cardTerminalPoiIdInput.setText(existing.cardTerminalPoiId.orEmpty())
        binding.cardTerminalUsernameInput.setText(existing.cardTerminalUsername)
        binding.cardTerminalPasswordInput.setText(existing.cardTerminalPassword)

        // Intent mode shows the package field; HTTP mode shows the IP, the port and the connection
        // test.
        fun updateVisibility() {
            val useIntent = binding.cardTerminalIntentSwitch.isChecked
            binding.cardTerminalPackageLayout.isVisible = useIntent
            binding.cardTerminalIpLayout.isVisible = !useIntent
            binding.cardTerminalPortLayout.isVisible = !useIntent
            binding.testCardTerminalButton.isVisible = !useIntent
        }

        binding.cardTerminalIntentSwitch.setOnCheckedChangeListener { _, _ -> updateVisibility() }
        updateVisibility()
        // The test accepts any positive port and a host that may be blank; the stricter 1–65535
        // range applies only when saving.
        binding.testCardTerminalButton.setOnClickListener {
            val port = binding.cardTerminalPortInput.text?.toString()?.toIntOrNull()
            if (port == null || port <= 0) {
                Toast.makeText(requireContext(), "Vrata terminala niso veljavna.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val host = binding.cardTerminalIpInput.text?.toString().orEmpty()
            // Stays disabled until showCardTerminalTestResult finishes, so tests cannot overlap.
            binding.testCardTerminalButton.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                showCardTerminalTestResult(binding, host, port)
            }
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Karticni terminal")
            .setView(binding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveCardTerminalSettings(
                    enabled = binding.cardTerminalEnabledSwitch.isChecked,
                    useIntent = binding.cardTerminalIntentSwitch.isChecked,
                    appPackage = binding.cardTerminalPackageInput.text?.toString(),
                    ipAddress = binding.cardTerminalIpInput.text?.toString(),
                    port = binding.cardTerminalPortInput.text?.toString().orEmpty(),
                    username = binding.cardTerminalUsernameInput.text?.toString().orEmpty(),
                    password = binding.cardTerminalPasswordInput.text?.toString().orEmpty(),
                    poiId = binding.cardTerminalPoiIdInput.text?.toString()
                )
            }
            .show()
    }

    // Builds the profile and the printer from the unsaved settings and prints the sample order
    // with the saved business settings; it is called on the IO dispatcher.
    private suspend fun printTestReceipt(testSettings: PrinterSettings): ReceiptPrintResult {
        val printerProfile = appContainer.printerProfile(testSettings)
        val receiptPrinter = appContainer.receiptPrinter(testSettings)
        val receiptOrder = buildPrinterTestOrder()
        return receiptPrinter.print(
            order = receiptOrder,
            profile = printerProfile,
            businessSettings = currentState.settings,
        )
    }

    // Prints on the IO dispatcher, then, back on the main thread, re-enables the test button and
    // shows the result.
    private suspend fun showPrinterTestResult(
        dialogBinding: DialogAdminPrinterSettingsBinding,
        testSettings: PrinterSettings,
    ) {
        val result = withContext(Dispatchers.IO) {
            printTestReceipt(testSettings)
        }
        dialogBinding.testPrinterButton.isEnabled = true
        // The title's when has no else branch, so a new ReceiptPrintStatus value needs its own
        // title here.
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

    // Runs the HTTP endpoint test off the main thread, then restores the button and shows the
    // message.
    private suspend fun showCardTerminalTestResult(
        dialogBinding: DialogAdminCardTerminalSettingsBinding,
        ipAddress: String,
        port: Int,
    ) {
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

    private suspend fun testCardTerminal(ipAddress: String, port: Int): TerminalConnectionTestResult =
        appContainer.cardTerminalClient.testHttpEndpoint(ipAddress, port)

    // Sync can be switched only in PRODUCTION; elsewhere the switch is shown off and disabled. For
    // a device account the connection fields are disabled and the password field is left empty,
    // and the view model keeps the stored connection values for such accounts whatever is sent.
    private fun showOtherSettingsDialog(existing: BusinessSettings) {
        val dialogBinding = DialogAdminOtherSettingsBinding.inflate(layoutInflater)
        dialogBinding.receiptPreviewSwitch.isChecked = existing.receiptPreviewBeforePrintEnabled
        dialogBinding.receiptQrSwitch.isChecked = existing.receiptQrEnabled
        dialogBinding.stornoSwitch.isChecked = existing.stornoEnabled
        dialogBinding.autoFiscalRetrySwitch.isChecked = existing.autoFiscalRetryEnabled
        dialogBinding.otherActionsButtonSwitch.isChecked = existing.otherActionsButtonEnabled
        dialogBinding.productGridColumnsInput.setText(existing.productGridColumns.toString())
        dialogBinding.productGridRowsInput.setText(existing.productGridRows.toString())
        // The switch shows on only when the environment is PRODUCTION and the stored flag is on.
        dialogBinding.backofficeSyncSwitch.isChecked = existing.fursEnvironment == "PRODUCTION" && existing.backofficeSyncEnabled
        dialogBinding.backofficeSyncSwitch.isEnabled = existing.fursEnvironment == "PRODUCTION"
        dialogBinding.backofficeBaseUrlInput.setText(existing.backofficeBaseUrl.orEmpty())
        dialogBinding.backofficeEmailInput.setText(existing.backofficeEmail.orEmpty())
        // Decides whether the connection is managed by an activated device account.
        val hasDeviceAccount = BackofficeDefaults.isDeviceAccount(existing.backofficeEmail)
        dialogBinding.backofficeSyncHint.text = when {
            existing.fursEnvironment != "PRODUCTION" ->
                "V demo okolju je sinhronizacija izklopljena."
            hasDeviceAccount ->
                "Sinhronizacija je samodejno vklopljena za aktivirano napravo."
            else ->
                "Sinhronizacija deluje v produkciji z namenskim računom naprave in HTTPS povezavo."
        }
        dialogBinding.backofficePasswordInput.setText(
            if (hasDeviceAccount) "" else existing.backofficePassword.orEmpty(),
        )
        dialogBinding.backofficeBaseUrlInput.isEnabled = !hasDeviceAccount
        dialogBinding.backofficeEmailInput.isEnabled = !hasDeviceAccount
        dialogBinding.backofficePasswordInput.isEnabled = !hasDeviceAccount
        // A device account also locks the sync switch.
        if (hasDeviceAccount) {
            dialogBinding.backofficeSyncSwitch.isEnabled = false
        }
        // The PIN field starts empty; a blank value reaches the view model, which passes it on as
        // null.
        dialogBinding.appAccessPinInput.setText("")

        // Builder-level listener: the dialog closes on save, and an invalid PIN, URL, account or
        // grid value is reported by toast.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Ostale nastavitve")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.saveOtherSettings(
                    receiptPreviewBeforePrintEnabled = dialogBinding.receiptPreviewSwitch.isChecked,
                    receiptQrEnabled = dialogBinding.receiptQrSwitch.isChecked,
                    stornoEnabled = dialogBinding.stornoSwitch.isChecked,
                    autoFiscalRetryEnabled = dialogBinding.autoFiscalRetrySwitch.isChecked,
                    otherActionsButtonEnabled = dialogBinding.otherActionsButtonSwitch.isChecked,
                    productGridColumns = dialogBinding.productGridColumnsInput.text?.toString().orEmpty(),
                    productGridRows = dialogBinding.productGridRowsInput.text?.toString().orEmpty(),
                    backofficeSyncEnabled = dialogBinding.backofficeSyncSwitch.isChecked,
                    backofficeBaseUrl = dialogBinding.backofficeBaseUrlInput.text?.toString(),
                    backofficeEmail = dialogBinding.backofficeEmailInput.text?.toString(),
                    backofficePassword = dialogBinding.backofficePasswordInput.text?.toString(),
                    appAccessPin = dialogBinding.appAccessPinInput.text?.toString(),
                )
            }
            .show()
    }

    // Input is limited to eight characters and shown in capitals; nothing else is checked here
    // before activateDevice sends it along with the stored company tax number.
    private fun showDeviceActivationDialog() {
        val codeInput = EditText(requireContext()).apply {
            hint = "8-mestna koda"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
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

    // The input filter and the numeric keyboard limit input to six digits.
    private fun showSetupPackageImportDialog() {
        val codeInput = EditText(requireContext()).apply {
            hint = "6-mestna koda iz pisarne"
            inputType = InputType.TYPE_CLASS_NUMBER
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
                // Checked again because the filter sets no minimum length; the dialog has already
                // closed at this point, so a wrong code means reopening it.
                if (!code.matches(Regex("""\d{6}"""))) {
                    Toast.makeText(requireContext(), "Vnesi 6-mestno kodo.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                importSetupPackage(code)
            }
            .show()
    }

    // The progress dialog cannot be cancelled; importSetupPackageInBackground dismisses it on both
    // outcomes.
    private fun importSetupPackage(code: String) {
        val progress = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Prevzem podatkov")
            .setMessage("Povezujem se s pisarno in preverjam paket ...")
            .setCancelable(false)
            .create()
        progress.show()
        viewLifecycleOwner.lifecycleScope.launch {
            importSetupPackageInBackground(progress, code)
        }
    }

    // Enables or greys out the address and real-estate inputs; disabled inputs keep their text,
    // and it is still saved.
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
            input.alpha = if (enabled) 1f else 0.5f
        }
    }

    // Submits using the saved settings in currentState, not the open FURS dialog. The blocking
    // submit runs on the IO dispatcher, and the result updates the FURS status line before showing
    // either the exception message or a detail dialog.
    private fun prepareBusinessPremiseRegistration() {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    createAndSubmitFursBusinessPremise()
                }
            }.onFailure { throwable ->
                lastPremiseSubmissionStatus = "Zadnja prijava: NEUSPESNO"
                // The elvis fallback is there only because the field is nullable; the line above
                // has just set it.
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
                // A completed request can still be rejected; submission.success decides the
                // status, not the absence of an exception.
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
                // Lists the message id, the certificate alias, the optional error code and
                // message, and the paths of the stored XML, request, response and decoded response
                // files; filterNotNull drops the absent error lines.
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

    // The suggested name carries the current date as dd.MM.yyyy in the device time zone; the user
    // can still change it in the save dialog.
    private fun startBackupExport() {
        val suggestedName = "modern-pos-backup-${dateFormatter.format(Instant.now())}.json"
        backupExportPicker.launch(suggestedName)
    }

    // Holds the application context for the download and the toasts, so they do not depend on the
    // fragment staying attached; the background step dismisses the non-cancelable progress dialog.
    private fun checkForAppUpdate() {
        val hostActivity = requireContext()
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

    // Runs the importer with a callback that seeds the repository when it is empty, then reports
    // either the error or the counts of imported categories and items.
    private suspend fun importSetupPackageInBackground(
        progress: AlertDialog,
        code: String,
    ) {
        val result = runCatching {
            appContainer.deviceSetupPackageImporter.importPackage(code) {
                appContainer.repository.seedIfEmpty()
            }
        }
        // Dismissed before either branch, so it never stays over the result dialog.
        progress.dismiss()
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Prevzem ni uspel")
                .setMessage(error?.message ?: "Podatkov iz pisarne ni bilo mogoče prevzeti.")
                .setPositiveButton("V redu", null)
                .show()
            return
        }

        val summary = result.getOrThrow()
        // Reads the settings from the repository after the import, which can replace them, rather
        // than from currentState.
        val businessSettings = appContainer.repository.getBusinessSettings()
        // Push to the back office right away only in the production environment
        if (businessSettings.fursEnvironment == "PRODUCTION") {
            appContainer.backofficeSyncProcessor.enqueueImmediate()
        }
        // packageDeleted tells whether the back office confirmed removal of the consumed package.
        val acknowledgement = if (summary.packageDeleted) {
            "Paket je porabljen in izbrisan iz pisarne."
        } else {
            "Podatki so uvoženi; pisarna še ni potrdila izbrisa paketa."
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Podatki so prevzeti")
            .setMessage(
                "Blagovne skupine: ${summary.categoryCount}\n" +
                    "Artikli: ${summary.itemCount}\n$acknowledgement",
            )
            .setPositiveButton("V redu", null)
            .show()
    }

    // Downloads on the IO dispatcher, then reports that the app is current, installs at once, or
    // asks for the install permission first.
    private suspend fun checkForAppUpdateInBackground(
        progress: AlertDialog,
        appContext: Context,
    ) {
        try {
            val apk = withContext(Dispatchers.IO) {
                downloadLatestApk(appContext)
            }

            progress.dismiss()
            // The user may have left the screen during the download; nothing more is shown in that
            // case.
            if (!isAdded) {
                return
            }

            // Null means the server's version is not newer than the installed one.
            if (apk == null) {
                Toast.makeText(appContext, "Aplikacija je že posodobljena.", Toast.LENGTH_LONG).show()
            } else {
                // Kept so the permission flow can install it after the user returns.
                pendingUpdateApk = apk
                if (appContext.packageManager.canRequestPackageInstalls()) {
                    launchApkInstaller(apk)
                } else {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Dovoli namestitev")
                        .setMessage("Za nadgradnjo dovoli tej aplikaciji nameščanje APK-jev. Po vklopu se bo namestitev samodejno odprla.")
                        .setNegativeButton("Pozneje", null)
                        .setPositiveButton("Odpri dovoljenje") { _, _ ->
                            val settingsIntent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${appContext.packageName}"),
                            )
                            // On return, installPermissionLauncher checks the permission and
                            // installs the pending APK.
                            installPermissionLauncher.launch(settingsIntent)
                        }
                        .show()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing an error dialog.
            throw error
        } catch (error: Exception) {
            // Any other failure, including the check messages from downloadLatestApk, is shown as
            // the dialog text.
            progress.dismiss()
            if (isAdded) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Posodobitev ni uspela")
                    .setMessage(error.message ?: "APK-ja ni bilo mogoče prenesti.")
                    .setPositiveButton("V redu", null)
                    .show()
            }
        }
    }

    // Uses the settings in currentState, which are the saved values from the last emission.
    private suspend fun createAndSubmitFursBusinessPremise(): SubmittedBusinessPremiseRegistration =
        appContainer.businessPremiseRegistrar.submit(currentState.settings)

    // Blocking, so it must run off the main thread. Returns null when no newer version exists,
    // otherwise a fully checked APK file. Each failed check throws with a message that the caller
    // shows: wrong status, redirect away from the allowed HTTPS host, wrong content type, missing
    // version header, oversized body, empty file, unreadable archive, other package, or version
    // mismatch.
    private fun downloadLatestApk(context: Context): File? {
        // Allows 20 seconds to connect and 60 seconds between reads; redirects are followed and
        // checked afterwards.
        val connection = (URL(LATEST_APK_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            // Reading the response code sends the request and follows any redirects.
            val responseCode = connection.responseCode
            check(responseCode == HttpURLConnection.HTTP_OK) {
                "Strežnik je vrnil HTTP $responseCode."
            }
            // Redirects are followed, so the final address must still be the allowed host over HTTPS.
            check(
                connection.url.protocol == "https" &&
                    connection.url.host.equals(ALLOWED_APK_HOST, ignoreCase = true)
            ) { "Prenos je bil preusmerjen na nepreverjen naslov." }
            // Parameters after ';' are ignored, so "application/vnd.android.package-archive;
            // charset=binary" passes.
            val contentType = connection.contentType.orEmpty()
                .substringBefore(';')
                .trim()
            check(contentType == APK_MEDIA_TYPE) { "Strežnik ni vrnil APK paketa." }

            // The version header is required; a missing or non-numeric value aborts the update.
            val remoteVersionCode = connection
                .getHeaderField("X-APK-Version-Code")
                ?.toLongOrNull()
                ?: error("Strežnik ni posredoval številke različice APK-ja.")
            val installedVersionCode = installedVersionCode(context)
            // Example: remote 41 with 41 installed returns null, and no body is downloaded.
            if (remoteVersionCode <= installedVersionCode) {
                return null
            }

            // A length of -1 means unknown; that passes here, and the running byte count below
            // still enforces the cap.
            val contentLength = connection.contentLengthLong
            check(contentLength <= 0 || contentLength <= MAX_APK_BYTES) {
                "APK je večji od dovoljene velikosti."
            }

            // Files go to cacheDir/updates, which is created when missing.
            val updateDirectory = File(context.cacheDir, "updates")
            if (!updateDirectory.isDirectory && !updateDirectory.mkdirs()) {
                throw IllegalStateException("Mape za prenos ni mogoče ustvariti.")
            }
            // One file name per version code, opened for overwriting, so a repeated download of
            // the same version replaces the earlier file.
            val apkFile = File(updateDirectory, "mpos-$remoteVersionCode.apk")
            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                FileOutputStream(apkFile, false).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Counts the bytes before writing each chunk, so the transfer stops as soon as
                    // the total passes MAX_APK_BYTES.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        check(downloadedBytes <= MAX_APK_BYTES) {
                            "APK je večji od dovoljene velikosti."
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            check(downloadedBytes > 0) { "Preneseni APK je prazen." }

            // The package manager parses the file; null means it is not a valid APK.
            val archiveInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
                ?: error("Prenesena datoteka ni veljaven APK.")
            // The archive must belong to this same application package.
            check(archiveInfo.packageName == context.packageName) {
                "APK pripada drugemu paketu (${archiveInfo.packageName})."
            }
            // longVersionCode exists from API 28; older releases only have the int versionCode.
            val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archiveInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archiveInfo.versionCode.toLong()
            }
            // The file's own version must equal the header's and still be newer than the installed
            // one.
            check(archiveVersionCode == remoteVersionCode && archiveVersionCode > installedVersionCode) {
                "Različica prenesenega APK-ja se ne ujema s podatki strežnika."
            }
            return apkFile
        } finally {
            // Runs on every exit, including the early null return and every thrown check.
            connection.disconnect()
        }
    }

    // Uses the same API-level split as the archive, so both codes are compared as longs.
    private fun installedVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    // The file lives in the cache and may have been removed since the download, which is reported
    // instead of launching. The FileProvider authority is the package name plus ".fileprovider"
    // and must match the provider the app declares.
    private fun launchApkInstaller(apkFile: File) {
        if (!apkFile.isFile) {
            Toast.makeText(
                requireContext(),
                "Preneseni APK ni več na voljo. Ponovno preveri posodobitev.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val apkUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            apkFile
        )
        // NEW_TASK starts the installer outside this task; the read grant lets it open the content
        // URI.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MEDIA_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A missing installer activity or any other start failure becomes a toast.
        runCatching { startActivity(intent) }
            .onFailure { error ->
                Toast.makeText(
                    requireContext(),
                    error.message ?: "Namestitve ni mogoče zagnati.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    // The confirmation text states that the receipts must be empty before importing.
    private fun confirmImportBackup(uri: Uri) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Uvozi backup")
            .setMessage("Uvoz bo prepisal trenutne sifrante in nastavitve. Racuni morajo biti prazni. Nadaljujem?")
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Uvozi") { _, _ ->
                importBackup(uri)
            }
            .show()
    }

    // Writes on the IO dispatcher; on either outcome the backup status line is updated in place,
    // without waiting for a state emission.
    private fun exportBackup(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                    withContext(Dispatchers.IO) {
                        writeBackup(uri)
                    }
                }
                .onSuccess {
                    lastBackupStatus = "Zadnji izvoz: USPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    Toast.makeText(requireContext(), "Backup je shranjen.", Toast.LENGTH_LONG).show()
                }
                .onFailure { error ->
                    lastBackupStatus = "Zadnji izvoz: NEUSPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("NEUSPESNO")
                        .setMessage(error.message ?: "Backupa ni bilo mogoce izvoziti.")
                        .setPositiveButton("V redu", null)
                        .show()
                }
        }
    }

    // Follows the same pattern as the export, with import status texts.
    private fun importBackup(uri: Uri) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                    withContext(Dispatchers.IO) {
                        readBackup(uri)
                    }
                }
                .onSuccess {
                    lastBackupStatus = "Zadnji uvoz: USPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    Toast.makeText(requireContext(), "Backup je uspesno uvozen.", Toast.LENGTH_LONG).show()
                }
                .onFailure { error ->
                    lastBackupStatus = "Zadnji uvoz: NEUSPESNO"
                    binding.backupSummary.text = buildBackupSummary(currentState.settings, lastBackupStatus)
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("NEUSPESNO")
                        .setMessage(error.message ?: "Backupa ni bilo mogoce uvoziti.")
                        .setPositiveButton("V redu", null)
                        .show()
                }
        }
    }

    private suspend fun writeBackup(uri: Uri) {
        appContainer.catalogBackupManager.exportToUri(uri)
    }

    private suspend fun readBackup(uri: Uri) {
        appContainer.catalogBackupManager.importFromUri(uri)
    }

    // Shows the saved port and root, with a blank root shown as "/". The fields go to the view
    // model positionally, in the order host, port, username, password, root.
    private fun showFtpBackupSettingsDialog(existing: BusinessSettings) {
        val binding = DialogAdminFtpBackupSettingsBinding.inflate(layoutInflater)
        binding.hostInput.setText(existing.ftpBackupHost.orEmpty())
        binding.portInput.setText(existing.ftpBackupPort.toString())
        binding.usernameInput.setText(existing.ftpBackupUsername.orEmpty())
        binding.passwordInput.setText(existing.ftpBackupPassword.orEmpty())
        binding.rootPathInput.setText(existing.ftpBackupRootPath.orEmpty().ifBlank { "/" })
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

    // Tests the saved FTP settings captured before the IO call, not the values in the settings
    // dialog.
    private fun testFtpBackup() {
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = currentState.settings
            val result = withContext(Dispatchers.IO) {
                testFtpBackupConnection(settings)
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

    // Exports the catalog payload and uploads it on the IO dispatcher, building the file name in
    // between on the main dispatcher. Any exception becomes a failed RemoteBackupResult with its
    // message, so the status line and dialog show it the same way as a refused upload.
    private fun uploadFtpBackup() {
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = currentState.settings
            val result = runCatching {
                val payload = withContext(Dispatchers.IO) {
                    exportCatalogPayload()
                }
                val fileName = appContainer.catalogBackupManager.buildFileName()
                withContext(Dispatchers.IO) {
                    uploadFtpBackupFile(settings, fileName, payload)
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

    // Sort order, code and color are optional; the view model turns a blank sort order into 0.
    private fun showCategoryDialog(existing: PosCategory?) {
        val binding = DialogAdminCategoryBinding.inflate(layoutInflater)
        binding.nameInput.setText(existing?.name.orEmpty())
        binding.sortOrderInput.setText(existing?.sortOrder?.toString().orEmpty())
        binding.codeInput.setText(existing?.code.orEmpty())
        binding.colorInput.setText(existing?.colorHex.orEmpty())
        // Connects the live preview and the color picker to the color field.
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
        // Applied after show() so that the size and position apply to the shown window.
        configureFormDialog(dialog)
    }

    // Limited to three presets: the name and rate fields only display the chosen preset, and save
    // sends the preset's values, not the field text.
    private fun showTaxRateDialog(existing: PosTaxRate?) {
        val binding = DialogAdminTaxRateBinding.inflate(layoutInflater)
        // Label, rate percent and tax treatment type of each selectable preset.
        val presets = listOf(
            Triple("22,00 Osnovna", "22.00", "STANDARD"),
            Triple("9,50 Nizja", "9.50", "REDUCED"),
            Triple("5,00 Posebna", "5.00", "SPECIAL"),
        )

        // Fills the display fields from the preset at the index; an index outside the list does
        // nothing.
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
        // Matches an existing rate by treatment type and numeric value; compareTo ignores scale,
        // so 9.5 matches "9.50" where equals would not. No match, or a new rate, selects the first
        // preset.
        val selectedIndex = presets.indexOfFirst { preset ->
            existing != null &&
                existing.taxTreatmentType == preset.third &&
                existing.ratePercent.compareTo(BigDecimal(preset.second)) == 0
        }.coerceAtLeast(0)
        binding.presetSpinner.setSelection(selectedIndex)
        // Re-applies the preset on each selection, including the spinner's initial callback.
        binding.presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyPreset(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Fills the fields right away for the starting preset.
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

    private suspend fun testFtpBackupConnection(settings: BusinessSettings): RemoteBackupResult =
        appContainer.remoteBackupClient.testConnection(settings)

    private suspend fun exportCatalogPayload(): String =
        appContainer.catalogBackupManager.exportPayload()

    private suspend fun uploadFtpBackupFile(
        settings: BusinessSettings,
        fileName: String,
        payload: String,
    ): RemoteBackupResult = appContainer.remoteBackupClient.uploadBackup(
        settings = settings,
        fileName = fileName,
        payload = payload,
    )

    // New payment methods start active and non-cash.
    private fun showPaymentMethodDialog(existing: PosPaymentMethod?) {
        val dialogBinding = DialogAdminPaymentMethodBinding.inflate(layoutInflater)
        dialogBinding.nameInput.setText(existing?.name.orEmpty())
        dialogBinding.codeInput.setText(existing?.code.orEmpty())
        dialogBinding.sortOrderInput.setText(existing?.sortOrder?.toString().orEmpty())
        dialogBinding.activeCheck.isChecked = existing?.isActive ?: true
        dialogBinding.cashCheck.isChecked = existing?.isCash ?: false

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) "Nov nacin placila" else "Uredi nacin placila")
            .setView(dialogBinding.root)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Shrani") { _, _ ->
                viewModel.savePaymentMethod(
                    id = existing?.id,
                    name = dialogBinding.nameInput.text?.toString().orEmpty(),
                    code = dialogBinding.codeInput.text?.toString().orEmpty(),
                    sortOrder = dialogBinding.sortOrderInput.text?.toString().orEmpty(),
                    isActive = dialogBinding.activeCheck.isChecked,
                    isCash = dialogBinding.cashCheck.isChecked
                )
            }
            .show()
        configureFormDialog(dialog)
    }

    // The PIN field is never prefilled; its text is passed as typed, which is empty when left
    // untouched.
    private fun showUserDialog(existing: PosUser?) {
        val dialogBinding = DialogAdminUserBinding.inflate(layoutInflater)
        dialogBinding.firstNameInput.setText(existing?.firstName.orEmpty())
        dialogBinding.lastNameInput.setText(existing?.lastName.orEmpty())
        dialogBinding.codeInput.setText(existing?.code.orEmpty())
        dialogBinding.emailInput.setText(existing?.email.orEmpty())
        dialogBinding.phoneInput.setText(existing?.phoneNumber.orEmpty())
        dialogBinding.taxNumberInput.setText(existing?.taxIdentificationNumber.orEmpty())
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

        // Only the tax number check keeps the dialog open; other rules, such as the required first
        // name, are reported by the view model after the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val taxNumber = dialogBinding.taxNumberInput.text?.toString().orEmpty().trim()
            if (taxNumber.isNotBlank() && !isValidSlovenianTaxNumber(taxNumber)) {
                dialogBinding.taxNumberInput.error = "Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"
                return@setOnClickListener
            }

            viewModel.saveUser(
                id = existing?.id,
                firstName = dialogBinding.firstNameInput.text?.toString().orEmpty(),
                lastName = dialogBinding.lastNameInput.text?.toString(),
                pin = dialogBinding.pinInput.text?.toString(),
                email = dialogBinding.emailInput.text?.toString(),
                phone = dialogBinding.phoneInput.text?.toString(),
                taxNumber = taxNumber,
                isActive = dialogBinding.activeCheck.isChecked,
                canManageItems = dialogBinding.manageItemsCheck.isChecked,
                isAdmin = dialogBinding.adminCheck.isChecked,
                code = dialogBinding.codeInput.text?.toString()
            )
            dialog.dismiss()
        }
    }

    // Needs at least one category and one tax rate, since the spinners must offer something to
    // save. Publishes the binding and the image path for the picker and scanner callbacks; the
    // dismiss listener clears both.
    private fun showItemDialog(existing: AdminItemUi?) {
        if (currentState.categories.isEmpty() || currentState.taxRates.isEmpty()) {
            Toast.makeText(requireContext(), "Najprej vnesi blagovne skupine in davcne stopnje.", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogBinding = DialogAdminItemBinding.inflate(layoutInflater)
        activeItemDialogBinding = dialogBinding
        // Starts from the stored image, so saving without touching the image keeps it.
        activeItemImagePath = existing?.item?.imagePath
        // Each stored value is paired with its label, and spinner positions index these lists.
        val itemTypeValues = listOf(
            "BLAGO" to "Blago",
            "STORITEV" to "Storitev"
        )
        val requiredInputModes = listOf(
            "NONE" to "Brez",
            "PRICE" to "Vnos cene",
            "QUANTITY" to "Vnos kolicine",
            "QUANTITY_AND_PRICE" to "Vnos kolicine in cene"
        )

        // Shows the id for an existing item and a placeholder text for a new one.
        dialogBinding.itemIdValue.text = existing?.item?.id?.toString() ?: "Nov artikel"
        dialogBinding.nameInput.setText(existing?.item?.name.orEmpty())
        dialogBinding.unitInput.setText(existing?.item?.unit.orEmpty())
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
        // Clears the path, so the save stores no image.
        dialogBinding.removeImageButton.setOnClickListener {
            activeItemImagePath = null
            updateItemImagePreview(dialogBinding, null)
        }
        // Accepts every barcode format, with no beep and in any orientation; the result arrives
        // through barcodeScanner.
        dialogBinding.scanBarcodeButton.setOnClickListener {
            barcodeScanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                    .setPrompt("Skeniraj crtno kodo")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }

        // Spinner positions correspond to currentState.categories, which the save handler reads by
        // position.
        val categoryAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, currentState.categories.map { it.name })
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.categorySpinner.adapter = categoryAdapter

        // VAT rates are offered only when the business is VAT registered.
        val visibleTaxRates = currentState.taxRates.filter { taxRate ->
            currentState.settings.isVatRegistered || !TaxTreatmentTypes.isVatRate(taxRate.taxTreatmentType)
        }
        // Built from the filtered list, so the saved id is looked up in visibleTaxRates, not in
        // all rates. A business that is not VAT registered sees no VAT rates, and if that leaves
        // the list empty, save does nothing.
        val taxAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, visibleTaxRates.map { it.displayLabel() })
        taxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.taxRateSpinner.adapter = taxAdapter

        val typeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, itemTypeValues.map { it.second })
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.itemTypeSpinner.adapter = typeAdapter

        val modeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, requiredInputModes.map { it.second })
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogBinding.requiredInputModeSpinner.adapter = modeAdapter

        // For an existing item, each spinner is set to the stored value; a value that is not
        // found, such as a VAT rate hidden by the filter, selects the first entry, which is then
        // what gets saved.
        existing?.item?.let { item ->
            val categoryPosition = currentState.categories.indexOfFirst { it.id == item.categoryId }
            dialogBinding.categorySpinner.setSelection(categoryPosition.coerceAtLeast(0))
            val taxRatePosition = visibleTaxRates.indexOfFirst { it.id == item.taxRate.id }
            dialogBinding.taxRateSpinner.setSelection(taxRatePosition.coerceAtLeast(0))
            val typePosition = itemTypeValues.indexOfFirst { it.first == item.itemType }
            dialogBinding.itemTypeSpinner.setSelection(typePosition.coerceAtLeast(0))
            // Derived from the item's two flags by requiredInputMode, the reverse of the mapping
            // in saveItem.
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

        // If no category or tax rate is selected, the elvis returns from the click before saveItem
        // is called and the dialog stays open; otherwise the dialog closes whatever the view model
        // decides.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            viewModel.saveItem(
                id = existing?.item?.id,
                name = dialogBinding.nameInput.text?.toString().orEmpty(),
                unit = dialogBinding.unitInput.text?.toString().orEmpty(),
                purchasePrice = dialogBinding.purchasePriceInput.text?.toString().orEmpty(),
                price = dialogBinding.priceInput.text?.toString().orEmpty(),
                categoryId = currentState.categories.getOrNull(dialogBinding.categorySpinner.selectedItemPosition)?.id ?: return@setOnClickListener,
                taxRateId = visibleTaxRates.getOrNull(dialogBinding.taxRateSpinner.selectedItemPosition)?.id ?: return@setOnClickListener,
                itemType = itemTypeValues.getOrNull(dialogBinding.itemTypeSpinner.selectedItemPosition)?.first ?: "BLAGO",
                requiredInputMode = requiredInputModes.getOrNull(dialogBinding.requiredInputModeSpinner.selectedItemPosition)?.first ?: "NONE",
                packageQuantity = dialogBinding.packageQuantityInput.text?.toString().orEmpty(),
                sortOrder = dialogBinding.sortOrderInput.text?.toString().orEmpty(),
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
        // Clears the shared binding and image path whether the dialog was saved or cancelled.
        dialog.setOnDismissListener {
            activeItemDialogBinding = null
            activeItemImagePath = null
        }
    }

    // Shows a camera icon when there is no path, the loaded image when the URI can be read, and a
    // broken-image icon when loading throws or yields no drawable; the background color is the
    // same in all three cases.
    private fun updateItemImagePreview(binding: DialogAdminItemBinding, imagePath: String?) {
        val preview = binding.itemImagePreview
        if (imagePath.isNullOrBlank()) {
            preview.setImageResource(android.R.drawable.ic_menu_camera)
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
            return
        }
        val loaded = runCatching {
            preview.setImageURI(Uri.parse(imagePath))
            // Content that cannot be decoded leaves the drawable null, which counts as a failure.
            preview.drawable != null
        }.getOrDefault(false)
        if (!loaded) {
            preview.setImageResource(android.R.drawable.ic_menu_report_image)
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
        } else {
            preview.setBackgroundColor(0xFF0D5AA7.toInt())
        }
    }

    // Keeps the preview in step with the text field and lets either the preview or the button open
    // the picker. Writing the picked value into the field fires the watcher, which repaints the
    // preview; a cleared color sets the field to empty.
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
        // Paints the initial value once, since the watcher only fires on later edits.
        updateColorPreview(preview, input.text?.toString())
        // The picker reads the field's current text each time it opens.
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

    // Empty or invalid input shows white with a light border; a valid hex value shows its color
    // with a dark border. Example: "#abc123" normalises to "ABC123" and fills with that color,
    // while "abc" is invalid.
    private fun updateColorPreview(preview: View, colorValue: String?) {
        val normalized = normalizeColorHex(colorValue)
        val fillColor = normalized?.let(::parseColorOrNull) ?: Color.WHITE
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

    // Presets fill the hex field. Apply passes null for a blank field, the normalised value for a
    // valid one, and for an invalid one shows a toast and changes nothing; Clear passes null.
    // Results are six capital hex digits without '#'.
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
        // Starts from the normalised initial color, or empty when that color is invalid.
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
        // Each swatch click writes its hex value into the field, which fires the preview watcher.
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
                // The blank test uses the raw text, so whitespace-only input clears the color.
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

    // Moves the cursor to the end after replacing the text.
    private fun setColorPickerHex(binding: DialogAdminColorPickerBinding, colorValue: String?) {
        binding.hexInput.setText(colorValue.orEmpty())
        binding.hexInput.setSelection(binding.hexInput.text?.length ?: 0)
    }

    // A 40 dp square swatch with 4 dp margins on every side, filled with the color and given a
    // dark border.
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
                setColor(parseColorOrNull(colorHex) ?: Color.WHITE)
                setStroke(dpToPx(1), 0xFF444444.toInt())
            }
            setOnClickListener { onClick() }
        }
    }

    // Trims, drops one leading '#', uppercases, and accepts exactly six hex digits. Examples: "
    // #a1b2c3 " gives "A1B2C3", while "#FFF" and "##A1B2C3" give null.
    private fun normalizeColorHex(value: String?): String? {
        val normalized = value?.trim().orEmpty().removePrefix("#").uppercase()
        return normalized.takeIf { it.matches(Regex("^[0-9A-F]{6}$")) }
    }

    private fun parseColorOrNull(value: String?): Int? {
        return runCatching {
            // return null leaves parseColorOrNull itself, because runCatching's block is inlined;
            // invalid input never reaches parseColor.
            Color.parseColor("#${normalizeColorHex(value) ?: return null}")
        }.getOrNull()
    }

    // Truncates toward zero, so 1 dp at density 2.75 becomes 2 px.
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Both flags give QUANTITY_AND_PRICE, a single flag gives QUANTITY or PRICE, and neither gives
    // NONE.
    private fun requiredInputMode(item: PosItem): String = when {
        item.isVariableQuantity && item.isCustomPrice -> "QUANTITY_AND_PRICE"
        item.isVariableQuantity -> "QUANTITY"
        item.isCustomPrice -> "PRICE"
        else -> "NONE"
    }

    // The action runs only on the positive button; cancelling does nothing.
    private fun showDeleteConfirmation(title: String, message: String, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Preklici", null)
            .setPositiveButton("Izbrisi") { _, _ -> onConfirm() }
            .show()
    }

    // Sizes the dialog to 94% of the screen width and 82% of its height, anchors it to the top,
    // and offsets it so it sits 10 mm above centre, but never above the top edge. Example: a 2000
    // px screen height at ydpi 400 gives a 1640 px dialog, a shift of 157 px and y = 180 − 157 =
    // 23. The keyboard stays hidden when the dialog opens, and the window resizes when the
    // keyboard appears.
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

    // Shows a numeric password prompt; onGranted runs only when the typed text equals the fixed
    // code compared in the positive handler, and otherwise a toast is shown. The prompt closes in
    // both cases.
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

    // Defaults to a plain demo reset; the confirmation text states that the counter start,
    // catalogs, users, settings and back-office data are kept.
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

    // Shown before switching FURS from TEST to PRODUCTION; onConfirm runs the demo reset followed
    // by the save.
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

    // Lines, in order: a fixed description, the FTP host and port or a not-set note, the root, the
    // derived final folder when available, and the last status when present.
    private fun buildBackupSummary(settings: BusinessSettings, status: String?): String {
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

    // A null or blank root becomes "/"; otherwise the value is trimmed.
    private fun normalizedFtpRootPath(settings: BusinessSettings): String =
        settings.ftpBackupRootPath?.trim()?.ifBlank { null } ?: "/"

    // Builds root/taxNumber/premise/device, or returns null unless the company tax number has
    // exactly eight digits after non-digits are removed and both ids are non-blank. Example: root
    // "/backups/", tax "SI12345678", premise P1 and device D1 give "/backups/12345678/P1/D1",
    // while root "/" gives "/12345678/P1/D1".
    private fun buildRemoteBackupFolderHint(settings: BusinessSettings): String? {
        val taxNumber = settings.companyTaxNumber
            .filter { it.isDigit() }
            .takeIf { it.length == 8 }
            ?: return null
        val premiseCode = settings.businessPremiseId.trim().takeIf { it.isNotEmpty() } ?: return null
        val deviceCode = settings.electronicDeviceId.trim().takeIf { it.isNotEmpty() } ?: return null
        val baseFolder = normalizedFtpRootPath(settings).trimEnd('/')
        val relativePath = listOf(taxNumber, premiseCode, deviceCode).joinToString("/")
        return if (baseFolder.isBlank() || baseFolder == "/") {
            "/$relativePath"
        } else {
            "$baseFolder/$relativePath"
        }
    }

    // Adds one line per value that is set; the address line joins address, postal code and city
    // with commas and is dropped when all three are missing.
    private fun buildCompanySummary(settings: BusinessSettings): String {
        val bankAccountsSummary = formatCompanyBankAccounts(settings.companyBankAccountsJson)
        return listOf(
            settings.companyName,
            settings.companyShortName?.takeIf { it.isNotBlank() }?.let { "Kratki naziv: $it" },
            listOfNotNull(settings.companyAddress, settings.companyPostalCode, settings.companyCity)
                .joinToString(", ")
                .takeIf { it.isNotBlank() },
            "Davcna: ${settings.companyTaxNumber}",
            settings.companyRegistrationNumber?.takeIf { it.isNotBlank() }?.let { "Maticna: $it" },
            settings.companyVatId?.takeIf { it.isNotBlank() }?.let { "ID za DDV: $it" },
            settings.companyActivityCode?.takeIf { it.isNotBlank() }?.let { "Dejavnost: $it ${settings.companyActivityDescription.orEmpty()}" },
            bankAccountsSummary?.let { "TRR: $it" },
            settings.pe1?.takeIf { it.isNotBlank() }?.let { "PE1: $it" },
            settings.pe2?.takeIf { it.isNotBlank() }?.let { "PE2: $it" },
            "Davcni zavezanec: ${onOff(settings.isVatRegistered)}"
        ).filterNotNull().joinToString("\n")
    }

    // Reads a JSON array of objects and joins their non-blank iban fields with commas. Null input
    // is read as an empty array; malformed JSON, or a list with no ibans, returns null, and the
    // TRR line is left out.
    private fun formatCompanyBankAccounts(json: String?): String? {
        return runCatching {
            val array = JSONArray(json ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.optString("iban")?.takeIf(String::isNotBlank)?.let(::add)
                }
            }.joinToString(", ").takeIf(String::isNotBlank)
        }.getOrNull()
    }

    // The street, community, post and real-estate lines appear only for STALNI premises; the
    // certificate password is shown only as being set.
    private fun buildFursSummary(settings: BusinessSettings, submissionStatus: String?): String {
        return listOf(
            "Poslovni prostor: ${settings.businessPremiseId}",
            "Naprava: ${settings.electronicDeviceId}",
            "Vrsta: ${premiseTypeLabel(settings.premiseType)}",
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(settings.premiseStreet, settings.premiseHouseNumber).joinToString(" ").takeIf(String::isNotBlank)
            },
            if (settings.premiseType == "STALNI") "Naselje: ${settings.premiseCommunity.orEmpty()}" else null,
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(settings.premisePostalCode, settings.premiseCity).joinToString(" ").takeIf(String::isNotBlank)?.let { value -> "Pošta: $value" }
            },
            settings.premiseType.takeIf { it == "STALNI" }?.let {
                listOfNotNull(
                    settings.cadastralMunicipality?.let { value -> "KO: $value" },
                    settings.buildingNumber?.let { value -> "Stavba: $value" },
                    settings.buildingPartNumber?.let { value -> "Del stavbe: $value" }
                ).joinToString(" | ").takeIf(String::isNotBlank)
            },
            "Stevilcenje: ${numberingModeLabel(settings.invoiceNumberingMode)}",
            "Osnovna stevilka stevca: ${settings.invoiceCounterStart}",
            settings.softwareSupplierTaxNumber.takeIf { it.isNotBlank() }?.let { "Davčna dobavitelja: $it" },
            settings.specialNotes?.takeIf { it.isNotBlank() }?.let { "Opombe: $it" },
            settings.certificatePath?.takeIf { it.isNotBlank() }?.let { "Certifikat: $it" },
            settings.certificatePassword?.takeIf { it.isNotBlank() }?.let { "Geslo certifikata je nastavljeno" },
            "Okolje: ${settings.fursEnvironment} | TLS: ${settings.tlsMode}",
            submissionStatus
        ).filterNotNull().joinToString("\n")
    }

    // Never shows the password itself, only whether one is set.
    private fun buildCardTerminalSummary(settings: BusinessSettings): String {
        return listOf(
            "Integracija: ${onOff(settings.cardTerminalEnabled)}",
            "Nacin: ${if (settings.cardTerminalUseIntent) "Intent" else "HTTP"}",
            settings.cardTerminalAppPackage?.takeIf(String::isNotBlank)?.let { "Package: $it" },
            settings.cardTerminalIpAddress?.takeIf(String::isNotBlank)?.let { "IP: $it:${settings.cardTerminalPort}" },
            settings.cardTerminalPoiId?.takeIf(String::isNotBlank)?.let { "POIID: $it" },
            "Uporabnik: ${settings.cardTerminalUsername}",
            "Geslo: ${if (settings.cardTerminalPassword.isBlank()) "Ni nastavljeno" else "Nastavljeno"}"
        ).filterNotNull().joinToString("\n")
    }

    // The port line appears only for LAN mode, matching the dialog's visible fields.
    private fun buildPrinterSummary(settings: PrinterSettings): String {
        return listOf(
            "Nacin: ${printerModeLabel(settings.printerMode)}",
            "Naziv: ${settings.printerName}",
            settings.printerAddress?.takeIf { it.isNotBlank() }?.let { "Naslov: $it" },
            if (settings.printerMode == "ESC_POS_LAN") "Vrata: ${settings.printerPort}" else null,
            "Sirina: ${printerPaperWidthLabel(settings.lineWidth)}",
            "Samodejni tisk: ${onOff(settings.autoPrintEnabled)}"
        ).filterNotNull().joinToString("\n")
    }

    // The back-office sync line reads as switched off in any environment other than PRODUCTION,
    // whatever the stored flag says.
    private fun buildOtherSettingsSummary(settings: BusinessSettings): String {
        return listOf(
            "Predogled pred tiskom: ${onOff(settings.receiptPreviewBeforePrintEnabled)}",
            "QR koda na racunu: ${onOff(settings.receiptQrEnabled)}",
            "Storno racunov: ${onOff(settings.stornoEnabled)}",
            "Samodejni retry FURS: ${onOff(settings.autoFiscalRetryEnabled)}",
            "Gumb Ostalo: ${onOff(settings.otherActionsButtonEnabled)}",
            "Mreza artiklov: ${settings.productGridColumns} stolpci x ${settings.productGridRows} vrstice",
            "Backoffice sync: " + if (settings.fursEnvironment == "PRODUCTION") {
                onOff(settings.backofficeSyncEnabled)
            } else {
                "Izklopljeno v demo okolju"
            },
            settings.backofficeBaseUrl?.takeIf { it.isNotBlank() }?.let { "Backoffice URL: $it" } ?: "Backoffice URL: ni nastavljen",
            settings.backofficeEmail?.takeIf { it.isNotBlank() }?.let { "Backoffice uporabnik: $it" } ?: "Backoffice uporabnik: ni nastavljen",
            "PIN za dostop do aplikacije: Nastavljen"
        ).joinToString("\n")
    }

    private fun onOff(enabled: Boolean): String = if (enabled) "Vklopljeno" else "Izklopljeno"

    // STALNI and unknown values fall through to the value itself.
    private fun premiseTypeLabel(value: String): String = when (value) {
        "A" -> "PREMICNI OBJEKT"
        "B" -> "PREMICNI OBJEKT NA STALNI LOKACIJI"
        "C" -> "PREMICNI OBJEKT OSTALO"
        else -> value
    }

    // Uses the same 42-character threshold as the printer dialog.
    private fun printerPaperWidthLabel(lineWidth: Int): String = when {
        lineWidth >= 42 -> "80 mm"
        else -> "58 mm"
    }

    private fun printerModeLabel(value: String): String {
        return when (value) {
            "PREVIEW" -> "Predogled"
            "ESC_POS_BLUETOOTH" -> "ESC/POS Bluetooth"
            "ESC_POS_LAN" -> "ESC/POS LAN"
            "ESC_POS_USB" -> "ESC/POS USB"
            "SUNMI" -> "SUNMI vgrajeni tiskalnik"
            else -> value
        }
    }

    private fun numberingModeLabel(value: String): String = when (value) {
        "B" -> "B - na nivoju naprave"
        "C" -> "C - na nivoju poslovnega prostora"
        else -> value
    }

    // Drops the FURS dialog binding and the view binding before calling super.
    override fun onDestroyView() {
        activeFursDialogBinding = null
        _binding = null
        super.onDestroyView()
    }

    // The two screens toggled by switchSection.
    private enum class AdminSection {
        CATALOG,
        SETTINGS,
    }

    private companion object {
        const val LATEST_APK_URL = "https://apk-updates.example/install/apk"
        /**
         * Compared with the response content type, and used as the type of the install intent.
         */
        const val APK_MEDIA_TYPE = "application/vnd.android.package-archive"
        const val ALLOWED_APK_HOST = "apk-updates.example"
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes; this caps both the declared length and the bytes
         * actually read.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L
    }
}
