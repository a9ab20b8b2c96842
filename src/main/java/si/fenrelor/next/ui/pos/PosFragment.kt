/*
 * Runs the point-of-sale screen: it shows category and product lists and the cart, draws each
 * state pushed by PosViewModel, and turns taps into view-model calls. onViewCreated wires the
 * lists and buttons. It then collects the view model's flows: UI state, receipt previews, the
 * fiscalizing flag, card-terminal requests and text messages only while STARTED, and the
 * bring-to-front events for the whole view lifetime. The dialogs built here (customer choice,
 * company tax keypad, split payment, add-item options, line edit) keep their working values in
 * local variables and hand only the finished values to the view model. The card-terminal path
 * finds an external app, starts it with the request JSON, and later pulls this app back to the
 * front several times.
 */
package si.fenrelor.next.ui.pos

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber
import si.fenrelor.next.databinding.DialogAddItemOptionsBinding
import si.fenrelor.next.databinding.DialogLineEditBinding
import si.fenrelor.next.databinding.DialogPosOtherActionsBinding
import si.fenrelor.next.databinding.DialogSplitPaymentBinding
import si.fenrelor.next.databinding.FragmentPosBinding
import si.fenrelor.next.databinding.ItemPaymentAllocationBinding
import si.fenrelor.next.payment.CardTerminalIntentRequest
import si.fenrelor.next.ui.MainActivity
import si.fenrelor.next.ui.receipt.showReceiptPreviewDialog
import si.fenrelor.next.ui.toEuroLabel

/**
 * Parses a typed amount and accepts a comma as the decimal separator, so "12,5" gives 12.5 and
 * blank text gives null. Text that BigDecimal cannot parse after the swap also gives null instead
 * of throwing. Examples are letters or "1,234.50", which becomes "1.234.50".
 */
internal fun String.toBigDecimalOrNullSafe(): BigDecimal? {
    if (isBlank()) return null
    return try {
        replace(',', '.').toBigDecimal()
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Rounds half-up to two decimals: 2.345 becomes 2.35 and 2.344 becomes 2.34. The split-payment
 * dialog compares totals with != (BigDecimal.equals, which also compares scale), so both sides
 * pass through this first; otherwise 30.0 and 30.00 would differ.
 */
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)

/**
 * Converts dp to pixels with the system display density and drops the fraction: 8dp at density
 * 2.625 gives 21px.
 */
internal fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Expects an arguments bundle holding a long under ARG_USER_ID before the view model is first
 * touched.
 */
class PosFragment : Fragment() {
    // Set in onCreateView and cleared in onDestroyView, so the fragment holds no views between
    // onDestroyView and the next onCreateView.
    private var _binding: FragmentPosBinding? = null
    // Throws IllegalStateException when read outside the view lifetime. Code that can run after
    // onDestroyView, such as updateProductGridMetrics, reads _binding instead.
    private val binding get() = checkNotNull(_binding)

    // Category taps go straight to the view model; the new selection comes back through
    // renderState.
    private val categoryAdapter = CategoryAdapter { categoryId -> viewModel.selectCategory(categoryId) }
    // A tap either adds the item or asks only for the fields it needs. A long press always opens
    // the full options dialog, discount included.
    private val productAdapter = ProductAdapter(
        onClick = { item -> handleProductClick(item) },
        onLongClick = { item -> showAddItemOptionsDialog(item, forceAdvanced = true) },
    )
    // Kept so updateProductGridMetrics can change the span count after setup.
    private var productGridLayoutManager: GridLayoutManager? = null

    // Last values pushed by renderState, always at least 1. The row count is used only to work out
    // the tile height.
    private var productGridColumns: Int = 3
    private var productGridRows: Int = 3

    // Cart rows remove a line by its id or open the line edit dialog for it.
    private val cartAdapter = CartAdapter(
        onRemove = { lineItemId -> viewModel.removeItem(lineItemId) },
        onEdit = { item -> showLineEditDialog(item) },
    )

    // Created lazily on first access from the application's container and the user id in the
    // fragment arguments. requireArguments throws if the fragment has no arguments, and a missing
    // key reads as 0.
    private val viewModel: PosViewModel by viewModels {
        PosViewModel.factory(
            (requireActivity().application as CashRegisterApplication).appContainer,
            requireArguments().getLong(ARG_USER_ID),
        )
    }
    // Non-null only while the fiscalizing snackbar is shown, so repeated true values do not stack
    // snackbars.
    private var fiscalizingSnackbar: Snackbar? = null
    // The running bring-to-front loop, kept so that a new event or onDestroyView can cancel it.
    private var bringToFrontJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentPosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Turns off dark status-bar icons while this screen is shown; onDestroyView turns them
        // back on.
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = false

        binding.categoryList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.categoryList.adapter = categoryAdapter

        productGridLayoutManager = GridLayoutManager(requireContext(), productGridColumns)
        binding.productGrid.layoutManager = productGridLayoutManager
        binding.productGrid.adapter = productAdapter
        // Tile height depends on the grid's measured height, so it is recomputed whenever the grid
        // is laid out again: posted, since a layout asked for inside the layout pass is dropped.
        binding.productGrid.addOnLayoutChangeListener { grid, _, _, _, _, _, _, _, _ ->
            grid.post { updateProductGridMetrics() }
        }

        binding.cartList.layoutManager = LinearLayoutManager(requireContext())
        binding.cartList.adapter = cartAdapter
        // The view model clears the draft, and the emptied cart arrives through uiState.
        binding.clearDraftButton.setOnClickListener {
            viewModel.clearDraft()
        }
        binding.adminButton.setOnClickListener {
            findNavController().navigate(R.id.action_posFragment_to_adminFragment)
        }
        binding.historyButton.setOnClickListener {
            findNavController().navigate(R.id.action_posFragment_to_historyFragment)
        }
        binding.orderSummaryCard.setOnClickListener {
            viewModel.toggleOrderExpanded()
        }
        binding.otherActionsButton.setOnClickListener {
            showOtherActionsMenu()
        }
        binding.cashButton.setOnClickListener {
            viewModel.checkoutExactCash()
        }
        binding.otherPaymentsButton.setOnClickListener {
            // Passes a snapshot of the current state. An open dialog keeps the total it was opened
            // with, even if the state changes later.
            showSplitPaymentDialog(viewModel.uiState.value)
        }
        binding.terminalButton.setOnClickListener {
            viewModel.checkoutWithTerminal()
        }

        // Collected for the whole view lifetime rather than only while STARTED, so the
        // bring-to-front loop can start while this screen is stopped behind another app.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.cardTerminalBringToFrontEvents.collect {
                bringAppToFrontRepeatedly()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // UI rendering runs only while STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchPosCoroutines()
            }
        }
    }

    // Each flow gets its own child coroutine, so a collector that is waiting does not hold up the
    // others. All of them are cancelled when the view drops below STARTED and are launched again
    // when it returns.
    private fun CoroutineScope.launchPosCoroutines() {
        launch { viewModel.uiState.collect { value -> renderState(value) } }
        launch {
            // The preview dialog's callback asks the view model to print the receipt that is
            // waiting.
            viewModel.previewEvents.collect { value ->
                showReceiptPreviewDialog(value) {
                    viewModel.printPendingReceipt()
                }
            }
        }
        launch { viewModel.isFiscalizing.collect { value -> showFiscalizing(value) } }
        launch {
            viewModel.cardTerminalIntentEvents.collect { value ->
                launchCardPaymentIntent(value)
            }
        }
        launch {
            viewModel.events.collect { event ->
                handlePosEvent(event)
            }
        }
    }

    // Redraws everything from one full state on each emission. The selected category id is set
    // before the category list is submitted, so rows bound from that list see the new selection.
    private fun renderState(value: PosUiState) {
        categoryAdapter.selectedCategoryId = value.selectedCategoryId
        categoryAdapter.submitList(value.categories)
        productAdapter.submitList(value.products)
        cartAdapter.submitList(value.cartLines)
        // Empty text when no cashier is set.
        binding.cashierName.text = value.cashier?.displayName?.let { displayName -> "Blagajnik: $displayName" }.orEmpty()
        // itemCount picks the plural form and is also the number that gets formatted in.
        binding.itemsCount.text = resources.getQuantityString(
            R.plurals.cart_items_count,
            value.itemCount,
            value.itemCount,
        )
        // A binding property read with ?. is null when the current layout has no such view. The
        // summary line also appends the customer's name once one is chosen.
        binding.summaryItemCount?.text = buildString {
            append(resources.getQuantityString(R.plurals.cart_items_count, value.itemCount, value.itemCount))
            value.customer?.let { customer -> append("  ·  Kupec: ${customer.name}") }
        }
        // The chevron turns 180 degrees while the order is expanded.
        binding.summaryChevron?.rotation = if (value.orderExpanded) 180f else 0f
        binding.subtotalValue.text = value.totals.subtotal.toEuroLabel()
        binding.discountValue.text = value.totals.discountAmount.toEuroLabel()
        binding.taxValue.text = value.totals.taxAmount.toEuroLabel()
        binding.totalValue.text = value.totals.total.toEuroLabel()
        binding.adminButton.isVisible = value.cashier?.isAdmin == true
        // Expanding the order swaps the catalog for the order lines. The empty-state view appears
        // only in catalog mode with no products, and the order lines only when the cart has lines.
        binding.emptyState.isVisible = !value.orderExpanded && value.products.isEmpty()
        binding.catalogContainer.isVisible = !value.orderExpanded
        binding.orderLinesContainer.isVisible = value.orderExpanded && value.cartLines.isNotEmpty()
        // Cash checkout also needs a cash method, and other payments need at least one method. The
        // terminal button shows only when the terminal is enabled.
        binding.cashButton.isEnabled = value.checkoutEnabled && value.hasCashMethod
        binding.otherPaymentsButton.isEnabled = value.checkoutEnabled && value.paymentMethods.isNotEmpty()
        binding.terminalButton.isVisible = value.cardTerminalEnabled
        binding.terminalButton.isEnabled = value.checkoutEnabled
        binding.otherActionsCard.isVisible = value.otherActionsButtonEnabled
        // Clamped to 1 because GridLayoutManager rejects a span count below 1 and the tile height
        // divides by the row count.
        productGridColumns = value.productGridColumns.coerceAtLeast(1)
        productGridRows = value.productGridRows.coerceAtLeast(1)
        updateProductGridMetrics()
    }

    // Shows one indefinite snackbar while the flag is true and removes it on false. A second true
    // while it is shown does nothing.
    private fun showFiscalizing(value: Boolean) {
        if (value) {
            if (fiscalizingSnackbar == null) {
                fiscalizingSnackbar = Snackbar.make(
                    binding.root,
                    "Potrjevanje računa",
                    Snackbar.LENGTH_INDEFINITE,
                ).also { snackbar ->
                    snackbar.setBackgroundTint(
                        ContextCompat.getColor(requireContext(), R.color.posGreen),
                    )
                    snackbar.setTextColor(Color.WHITE)
                    snackbar.show()
                }
            }
        } else {
            fiscalizingSnackbar?.dismiss()
            fiscalizingSnackbar = null
        }
    }

    // View-model events are plain strings, each shown as a short toast.
    private fun handlePosEvent(value: String) {
        Toast.makeText(requireContext(), value, Toast.LENGTH_SHORT).show()
    }

    private fun showOtherActionsMenu() {
        val dialogBinding = DialogPosOtherActionsBinding.inflate(layoutInflater)
        // Density converts pixels to dp and back. On a 1080px-wide screen at density 2.625: 1080 /
        // 2.625 ≈ 411.4dp, minus 32 gives 379.4dp, under the 420dp cap, so the width is about
        // 996px.
        val dialogDensity = resources.displayMetrics.density
        // At most 420dp wide, leaving a 16dp margin on each side.
        val dialogWidthPx = ((resources.displayMetrics.widthPixels / dialogDensity - 32f)
            .coerceAtMost(420f) * dialogDensity).toInt()
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.pos_more_label)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel_action, null)
            .show()

        // Styled after show(), because the alert's title and buttons are only looked up once it is
        // shown.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_edit_dialog)
        dialog.window?.setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.editDialogText),
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.editDialogMuted),
        )

        // Closes this menu before opening the customer-type choice, so only one dialog is on
        // screen.
        dialogBinding.addCustomerButton.setOnClickListener {
            dialog.dismiss()
            showCustomerPicker()
        }
    }

    private fun showCustomerPicker() {
        val options = arrayOf("PODJETJE", "KONČNI KUPCI")
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Vrsta kupca")
            .setItems(options) { _, which ->
                if (which == 0) {
                    // Index 0 starts the company path with the tax keypad; any other index goes to
                    // individual customers.
                    showCompanyTaxKeypad()
                } else {
                    showFinalCustomerPicker()
                }
            }
            .setNegativeButton(R.string.cancel_action, null)
            .show()
    }

    private fun showFinalCustomerPicker() {
        // Reads the current customer list once and offers only customers whose type is
        // "INDIVIDUAL".
        val customers = viewModel.customers.value.filter { it.customerType == "INDIVIDUAL" }
        // Each label joins the name and the city with a dot. A null or blank city drops out,
        // leaving only the name. The extra entry added last sits at index customers.size.
        val labels = customers.map { customer ->
            listOfNotNull(customer.name, customer.city)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        } + "+ Nov končni kupec"
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Končni kupci")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == customers.size) {
                    // Picking the appended last entry opens the new-customer form; any other index
                    // selects that stored customer.
                    showFinalCustomerDialog()
                } else {
                    // Called without a result callback, so the confirmation toast appears at once,
                    // before the save finishes.
                    viewModel.saveAndSelectCustomer(customers[which])
                    Toast.makeText(requireContext(), "Kupec dodan na račun.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel_action, null)
            .show()
    }

    // Builds the keypad in code. The digits buffer is shared by every key handler and by the
    // search button of this one dialog, and it never holds more than 8 digits.
    private fun showCompanyTaxKeypad() {
        val digits = StringBuilder()
        val headerLabel = TextView(requireContext()).apply {
            text = "DAVČNA ŠTEVILKA PODJETJA"
            textSize = 12f
            letterSpacing = 0.08f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.editDialogMuted))
            gravity = android.view.Gravity.CENTER
        }
        val display = TextView(requireContext()).apply {
            // One underscore per digit slot; typed digits replace them from the left.
            text = "________"
            textSize = 23f
            maxLines = 1
            includeFontPadding = false
            isSingleLine = true
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(requireContext(), R.color.editDialogText))
            background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_login_pin)
            setPadding(12, 12, 12, 12)
        }
        // Three columns, so the 12 keys below form four rows.
        val keypad = GridLayout(requireContext()).apply {
            columnCount = 3
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 8, 16, 12)
            // The header height is 24 raw pixels, while the display and key sizes below are
            // converted from dp.
            addView(headerLabel, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                24,
            ))
            addView(display, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (84 * resources.displayMetrics.density).toInt(),
            ).apply {
                topMargin = (6 * resources.displayMetrics.density).toInt()
                bottomMargin = (12 * resources.displayMetrics.density).toInt()
            })
            addView(keypad)
        }

        // Keys follow phone-keypad order. The clear label empties the buffer and the arrow removes
        // the last digit. A digit is added only while fewer than 8 are typed, so a ninth press is
        // ignored.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Počisti", "0", "⌫").forEach { label ->
            val button = MaterialButton(requireContext()).apply {
                text = label
                isAllCaps = false
                insetTop = 0
                insetBottom = 0
                minHeight = 0
                minWidth = 0
                cornerRadius = (12 * resources.displayMetrics.density).toInt()
                strokeWidth = (1 * resources.displayMetrics.density).toInt()
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.editDialogKey),
                )
                strokeColor = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.editDialogStroke),
                )
                setTextColor(ContextCompat.getColor(requireContext(), R.color.editDialogText))
                // The longer clear label gets 13sp text; the digits get 21sp.
                textSize = if (label == "Počisti") 13f else 21f
                setOnClickListener {
                    when (label) {
                        "Počisti" -> digits.clear()
                        "⌫" -> if (digits.isNotEmpty()) digits.deleteCharAt(digits.lastIndex)
                        else -> if (digits.length < 8) digits.append(label)
                    }
                    // Every key press redraws the display from the buffer.
                    refreshCompanyTaxKeypad(display, digits)
                }
            }
            // Width 0 with column weight 1 shares each row's width equally among its three keys.
            keypad.addView(button, GridLayout.LayoutParams().apply {
                width = 0
                height = (54 * resources.displayMetrics.density).toInt()
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(4, 3, 4, 3)
            })
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Podjetje")
            .setView(content)
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton("Išči", null)
            .create()

        // The dialog's buttons exist only after it is shown, so the styling and the click override
        // are done in the show listener.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(R.drawable.bg_edit_dialog)
            // Caps the width at 380dp and leaves 20dp on each side. A 411.4dp-wide screen gives
            // 371.4dp.
            val dialogWidthPx = ((resources.displayMetrics.widthPixels / resources.displayMetrics.density - 40f)
                .coerceAtMost(380f) * resources.displayMetrics.density).toInt()
            dialog.window?.setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.editDialogText),
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.editDialogMuted),
            )
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.editDialogOrange),
            )
            // Replaces the default handler so the dialog stays open on invalid input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Checks run in order: first exactly 8 digits, then the check-digit test. A
                // failure puts an error on the display and returns, leaving the dialog open.
                val taxNumber = digits.toString()
                if (taxNumber.length != 8) {
                    display.error = "Vnesi vseh 8 številk"
                    return@setOnClickListener
                }
                if (!isValidSlovenianTaxNumber(taxNumber)) {
                    display.error = "Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!"
                    return@setOnClickListener
                }
                // Looks in the local customer list first. The remote lookup runs only when no
                // local company has this tax number.
                dialog.dismiss()
                val localCompany = viewModel.findLocalCompany(taxNumber)
                if (localCompany != null) {
                    showCustomerConfirmation(
                        customer = localCompany,
                        sourceLabel = "Podatki so iz lokalnega šifranta.",
                    )
                } else {
                    // The callback can arrive after the fragment is detached. It returns early in
                    // that case, because requireContext would throw.
                    viewModel.lookupInetisCompany(taxNumber) { result ->
                        if (!isAdded) return@lookupInetisCompany
                        // Zero results show a toast, and one result goes straight to confirmation.
                        // More than one opens a list of names to choose from.
                        result.onSuccess { customers ->
                            when (customers.size) {
                                0 -> Toast.makeText(
                                    requireContext(),
                                    "Podjetja s to davčno številko Inetis ni našel.",
                                    Toast.LENGTH_LONG,
                                ).show()
                                1 -> showCustomerConfirmation(
                                    customer = customers.first(),
                                    sourceLabel = "Podatki so pridobljeni iz Inetisa. Preveri, ali se naziv ujema s kupcem.",
                                )
                                else -> MaterialAlertDialogBuilder(requireContext())
                                    .setTitle("Izberi podjetje")
                                    .setItems(customers.map { it.name }.toTypedArray()) { _, customerIndex ->
                                        showCustomerConfirmation(
                                            customer = customers[customerIndex],
                                            sourceLabel = "Podatki so pridobljeni iz Inetisa. Preveri, ali se naziv ujema s kupcem.",
                                        )
                                    }
                                    .setNegativeButton(R.string.cancel_action, null)
                                    .show()
                            }
                        }
                        // Uses a fixed message when the exception carries none.
                        result.onFailure {
                            Toast.makeText(
                                requireContext(),
                                it.message ?: "Iskanje v Inetisu ni uspelo.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    // Draws 8 slots from the buffer, so "123" shows as "123_____". The text stays muted while
    // nothing is typed.
    private fun refreshCompanyTaxKeypad(display: TextView, digits: StringBuilder) {
        display.text = (0 until 8).joinToString("") { digits.getOrNull(it)?.toString() ?: "_" }
        display.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (digits.isEmpty()) R.color.editDialogMuted else R.color.editDialogText,
            ),
        )
    }

    // Builds a multi-line summary. listOfNotNull drops null fields, so a missing short name, VAT
    // id or other value leaves no line. Address and city appear without labels, and the activity
    // line prints the code alone when there is no description. Only the positive button saves and
    // selects the customer.
    private fun showCustomerConfirmation(customer: PosCustomer, sourceLabel: String) {
        val message = listOfNotNull(
            sourceLabel,
            "Naziv: ${customer.name}",
            customer.shortName?.let { "Kratki naziv: $it" },
            customer.taxNumber?.let { "Davčna številka: $it" },
            customer.vatId?.let { "ID za DDV: $it" },
            customer.registrationNumber?.let { "Matična številka: $it" },
            customer.address,
            customer.city,
            customer.activityCode?.let { "Dejavnost: $it ${customer.activityDescription.orEmpty()}" },
            customer.bankAccountsJson?.let { formatCustomerBankAccounts(it) },
            "Zavezanec za DDV: ${if (customer.isVatRegistered) "DA" else "NE"}",
            "Preveri naziv in potrdi uporabo stranke na računu.",
        ).joinToString("\n")
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Preveri podatke kupca")
            .setMessage(message)
            .setNegativeButton("Naziv se ne ujema", null)
            .setPositiveButton("Potrdi kupca") { _, _ ->
                viewModel.saveAndSelectCustomer(customer) { result ->
                    if (!isAdded) return@saveAndSelectCustomer
                    result.onSuccess {
                        Toast.makeText(requireContext(), "Kupec dodan na račun.", Toast.LENGTH_SHORT).show()
                    }
                    result.onFailure {
                        Toast.makeText(
                            requireContext(),
                            it.message ?: "Kupca ni bilo mogoče shraniti.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
            .show()
    }

    // Collects name, address and city. Only the name is required; blank address or city is sent as
    // empty strings.
    private fun showFinalCustomerDialog() {
        val nameInput = EditText(requireContext()).apply {
            hint = "Ime in priimek"
            isSingleLine = true
        }
        val addressInput = EditText(requireContext()).apply {
            hint = "Naslov (neobvezno)"
            isSingleLine = true
        }
        val cityInput = EditText(requireContext()).apply {
            hint = "Kraj (neobvezno)"
            isSingleLine = true
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 0)
            addView(nameInput)
            addView(addressInput)
            addView(cityInput)
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Končni kupec")
            .setView(content)
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton("Dodaj na račun", null)
            .create()
        dialog.setOnShowListener {
            // Overridden after show, so a blank name keeps the dialog open with an error on the
            // field.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()
                if (name.isBlank()) {
                    nameInput.error = "Vnesi ime kupca"
                    return@setOnClickListener
                }
                // The new customer is sent with id 0 and type "INDIVIDUAL", and the remaining
                // constructor arguments are passed by position as null.
                viewModel.saveAndSelectCustomer(
                    PosCustomer(
                        0L,
                        name,
                        addressInput.text.toString(),
                        null,
                        cityInput.text.toString(),
                        null,
                        null,
                        null,
                        null,
                        customerType = "INDIVIDUAL",
                    ),
                ) { result ->
                    if (!isAdded) return@saveAndSelectCustomer
                    result.onSuccess {
                        Toast.makeText(requireContext(), "Kupec dodan na račun.", Toast.LENGTH_SHORT).show()
                    }
                    result.onFailure {
                        Toast.makeText(
                            requireContext(),
                            it.message ?: "Kupca ni bilo mogoče shraniti.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // Closes right after the save is requested, without waiting for the result. The
                // callback reports the outcome by toast if the fragment is still added.
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // Reads a JSON array of objects and lists each non-blank "TRR" value after a "TRR: " prefix,
    // separated by commas: [{"TRR":"A"},{"TRR":"B"}] gives "TRR: A, B". Entries that are not
    // objects, or have no such key, are skipped. An empty array gives only the prefix, and text
    // that is not a JSON array is shown raw after the prefix.
    private fun formatCustomerBankAccounts(json: String): String {
        return runCatching {
            val array = JSONArray(json)
            (0 until array.length())
                .mapNotNull { index -> array.optJSONObject(index)?.optString("TRR")?.takeIf { it.isNotBlank() } }
                .joinToString(prefix = "TRR: ")
        }.getOrDefault("TRR: $json")
    }

    // Returns while the view is gone or the grid is not yet measured. Reserves one spacing per
    // row, for example: 600px tall, no padding, 8dp = 16px at density 2, 3 rows gives (600 − 48) /
    // 3 = 184px per tile. The result is never below 1.
    private fun updateProductGridMetrics() {
        val safeBinding = _binding ?: return
        val grid = safeBinding.productGrid
        if (grid.width <= 0 || grid.height <= 0) return
        // The column count is also applied here, so a new span count takes effect only once the
        // grid has a size.
        productGridLayoutManager?.spanCount = productGridColumns
        val tileSpacingPx = 8.dpToPx()
        val availableHeight = (grid.height - grid.paddingTop - grid.paddingBottom).coerceAtLeast(0)
        val tileHeightPx = ((availableHeight - tileSpacingPx * productGridRows) / productGridRows)
            .coerceAtLeast(1)
        productAdapter.tileHeightPx = tileHeightPx
    }

    // Finds the payment app, attaches the request JSON as an extra, and starts it. A missing app
    // or a failed start is passed to the view model instead of thrown.
    private fun launchCardPaymentIntent(request: CardTerminalIntentRequest) {
        val intent = resolveCardPaymentIntent(request.packageName)
        if (intent == null) {
            viewModel.handleCardTerminalLaunchFailed(
                "Placilne aplikacije ni bilo mogoce najti. Preveri package name v nastavitvah.",
            )
            return
        }
        intent.putExtra("NEXO_REQUEST", request.request.requestJson)
        // Clears every flag on the launch intent, so the payment app starts with none of the flags
        // the package manager may have set.
        intent.flags = 0
        runCatching {
            startActivity(intent)
        }.onFailure { error ->
            viewModel.handleCardTerminalLaunchFailed(
                error.message ?: "Placilne aplikacije ni bilo mogoce zagnati.",
            )
        }
    }

    // A configured package name, trimmed, wins: its launch intent is returned, or null when the
    // package has no launch activity. A null or blank name falls through to the search below.
    private fun resolveCardPaymentIntent(packageName: String?): Intent? {
        val pm = requireContext().packageManager
        val requestedPackage = packageName?.trim().orEmpty()
        if (requestedPackage.isNotBlank()) {
            return pm.getLaunchIntentForPackage(requestedPackage)
        }

        // Without a configured package, pick the first launcher app that looks like a card terminal app.
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val candidates = pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
        // Matches on the lowercase package name containing one of three fixed substrings and takes
        // the first match in query order. No match returns null.
        val preferred = candidates.firstOrNull { resolveInfo ->
            val name = resolveInfo.activityInfo?.packageName.orEmpty().lowercase(Locale.ROOT)
            name.contains("besteron") || name.contains("pc3000") || name.contains("nexo")
        } ?: return null
        return pm.getLaunchIntentForPackage(preferred.activityInfo.packageName)
    }

    // Cancels any earlier loop, then brings the app forward 8 times, 500 ms apart with no wait
    // after the last, so the attempts span 3.5 s. The job runs in the view's lifecycle scope and
    // is also cancelled in onDestroyView.
    private fun bringAppToFrontRepeatedly() {
        bringToFrontJob?.cancel()
        bringToFrontJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(8) { index ->
                bringAppToFrontOnce()
                if (index < 7) {
                    delay(500)
                }
            }
        }
    }

    // Starts this app's own launch activity, or MainActivity when there is none, with flags that
    // reuse and reorder the existing task. It then moves the first app task to the front.
    // runCatching swallows any failure, so a failed attempt simply leaves the next one to try.
    private fun bringAppToFrontOnce() {
        runCatching {
            val launchIntent =
                requireContext().packageManager.getLaunchIntentForPackage(requireContext().packageName)
                    ?: Intent(requireContext(), MainActivity::class.java)
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
            )
            startActivity(launchIntent)
            requireContext().getSystemService(ActivityManager::class.java)
                ?.appTasks
                ?.firstOrNull()
                ?.moveToFront()
        }
    }

    // Items with a custom price or variable quantity open the options dialog showing only those
    // fields; all others are added directly.
    private fun handleProductClick(item: PosItem) {
        if (item.isCustomPrice || item.isVariableQuantity) {
            showAddItemOptionsDialog(item, forceAdvanced = false)
        } else {
            viewModel.addItem(item)
        }
    }

    private data class SelectedPayment(
        val method: PosPaymentMethod,
        val amount: BigDecimal,
    )

    // Works on a local map from method id to amount. When a cash method exists, its amount is
    // never typed and follows total minus the non-cash amounts. Row inputs, quick-cash buttons and
    // the received-cash field update the map or the field and then call refreshDialogState to
    // redraw. Finish checks the result and calls checkoutWithPayments.
    private fun showSplitPaymentDialog(state: PosUiState) {
        /**
         * Same conditions that enable the button in renderState; when they fail, a toast is shown
         * instead of the dialog.
         */
        if (!state.checkoutEnabled || state.paymentMethods.isEmpty()) {
            Toast.makeText(requireContext(), "Za racun ni na voljo nacinov placila.", Toast.LENGTH_SHORT).show()
            return
        }

        /**
         * Rows follow sortOrder. The first cash method found is the one whose amount is derived.
         */
        val allMethods = state.paymentMethods.sortedBy { it.sortOrder }
        val cashMethod = allMethods.firstOrNull { it.isCash }
        // Initially the whole total is allocated to cash, when a cash method exists.
        val amountByMethodId = linkedMapOf<Long, BigDecimal>().apply {
            allMethods.forEach { method ->
                put(method.id, BigDecimal.ZERO.scaleMoney())
            }
            if (cashMethod != null) {
                put(cashMethod.id, state.totals.total.scaleMoney())
            }
        }
        /**
         * Re-entry guard: refreshDialogState writes into the same fields whose text listeners call
         * it, and this flag makes those nested calls return at once.
         */
        var isUpdatingState = false

        val paymentRows = linkedMapOf<Long, ItemPaymentAllocationBinding>()

        /**
         * Sums every non-cash method, optionally leaving one out, so a row's new value can be
         * combined with the rest.
         */
        fun nonCashAllocated(excludeMethodId: Long? = null): BigDecimal =
            allMethods
                .filter { !it.isCash && (excludeMethodId == null || it.id != excludeMethodId) }
                .fold(BigDecimal.ZERO) { acc, method -> acc.add(amountByMethodId[method.id] ?: BigDecimal.ZERO) }
                .scaleMoney()

        /**
         * Zero when there is no cash method.
         */
        fun cashAllocated(): BigDecimal =
            cashMethod?.let { (amountByMethodId[it.id] ?: BigDecimal.ZERO).scaleMoney() } ?: BigDecimal.ZERO

        /**
         * Sets cash to total minus non-cash, never below zero. With a total of 30.00, a card at
         * 12.50 gives cash 17.50. A card at 35.00 gives cash 0.00; the rows then add up past the
         * total, and Finish refuses them.
         */
        fun rebalanceCash() {
            if (cashMethod == null) return
            val computedCash = state.totals.total.scaleMoney().subtract(nonCashAllocated())
            amountByMethodId[cashMethod.id] = computedCash.scaleMoney().let {
                if (it > BigDecimal.ZERO) it else BigDecimal.ZERO.scaleMoney()
            }
        }

        /**
         * Gives 12.50 as "12.5", 10.00 as "10" and 0.00 as "0". toPlainString avoids the "1E+1"
         * form that stripTrailingZeros gives for 10.
         */
        fun formattedAmount(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

        /**
         * Null for empty or unparseable text.
         */
        fun currentReceivedCashInput(binding: DialogSplitPaymentBinding): BigDecimal? {
            val raw = binding.receivedCashInput.text?.toString().orEmpty().trim()
            return raw.toBigDecimalOrNullSafe()?.scaleMoney()
        }

        /**
         * Writes only when the text differs, so matching text fires no listeners, and it puts the
         * cursor at the end. Null empties the field.
         */
        fun setReceivedCashText(binding: DialogSplitPaymentBinding, amount: BigDecimal?) {
            val rendered = amount?.scaleMoney()?.let(::formattedAmount).orEmpty()
            if (binding.receivedCashInput.text?.toString() != rendered) {
                binding.receivedCashInput.setText(rendered)
                if (rendered.isNotEmpty()) {
                    binding.receivedCashInput.setSelection(rendered.length)
                }
            }
        }

        /**
         * Null when no cash is due. An empty field means exact cash, so with 17.50 due and nothing
         * typed it returns 17.50.
         */
        fun parsedReceivedCashOrExact(binding: DialogSplitPaymentBinding): BigDecimal? {
            val cash = cashAllocated()
            if (cash <= BigDecimal.ZERO) return null
            return currentReceivedCashInput(binding) ?: cash
        }

        fun refreshDialogState(binding: DialogSplitPaymentBinding) {
            if (isUpdatingState) return
            isUpdatingState = true
            try {
                allMethods.forEach { method ->
                    val row = paymentRows[method.id] ?: return@forEach
                    val amount = amountByMethodId[method.id] ?: BigDecimal.ZERO.scaleMoney()
                    val rendered = formattedAmount(amount)
                    // A focused row is not rewritten, so text the cashier is still typing is left
                    // alone.
                    if (!row.paymentAmountInput.hasFocus() && row.paymentAmountInput.text?.toString() != rendered) {
                        row.paymentAmountInput.setText(rendered)
                    }
                }
                // Remaining is the total minus the sum of every row, cash included; it goes
                // negative when the rows exceed the total.
                val allocated = allMethods.fold(BigDecimal.ZERO) { acc, method ->
                    acc.add(amountByMethodId[method.id] ?: BigDecimal.ZERO)
                }.scaleMoney()
                val remaining = state.totals.total.scaleMoney().subtract(allocated).scaleMoney()

                binding.totalAmountLabel.text = getString(
                    R.string.payment_dialog_total_template,
                    state.totals.total.toEuroLabel(),
                )
                binding.remainingAmountLabel.text = getString(
                    R.string.payment_dialog_remaining_template,
                    remaining.toEuroLabel(),
                )

                // With no cash due, the cash section hides and the received field is emptied.
                // Otherwise change is received minus due, shown as 0 when not positive: 17.50 due
                // and 20 received gives 2.50.
                val cashDue = cashAllocated()
                if (cashDue <= BigDecimal.ZERO) {
                    binding.cashSectionContainer.isVisible = false
                    if (!binding.receivedCashInput.text.isNullOrEmpty()) {
                        binding.receivedCashInput.setText("")
                    }
                    binding.changeAmountLabel.text = BigDecimal.ZERO.scaleMoney().toEuroLabel()
                } else {
                    binding.cashSectionContainer.isVisible = true
                    val received = parsedReceivedCashOrExact(binding)
                    val change = received?.subtract(cashDue)?.scaleMoney()?.takeIf { it > BigDecimal.ZERO }
                        ?: BigDecimal.ZERO.scaleMoney()
                    binding.changeAmountLabel.text = change.toEuroLabel()
                }
            } finally {
                isUpdatingState = false
            }
        }

        /**
         * Adds a fixed amount to what was typed, so an empty field plus 20 gives 20.00, and a
         * further 50 gives 70.00.
         */
        fun addQuickCashAmount(binding: DialogSplitPaymentBinding, extra: BigDecimal) {
            if (isUpdatingState) return
            val current = currentReceivedCashInput(binding) ?: BigDecimal.ZERO.scaleMoney()
            setReceivedCashText(binding, current.add(extra).scaleMoney())
            refreshDialogState(binding)
        }

        val dialogBinding = DialogSplitPaymentBinding.inflate(layoutInflater)

        /**
         * One row per method in sortOrder. The cash row's field cannot be edited, so cash changes
         * only through rebalanceCash or a transfer button.
         */
        allMethods.forEach { method ->
            val row = ItemPaymentAllocationBinding.inflate(layoutInflater, dialogBinding.paymentRowsContainer, false)
            row.paymentMethodName.text = method.name
            row.transferFromCashButton.isVisible = true
            row.paymentAmountInput.isEnabled = !method.isCash
            row.paymentAmountInput.isFocusable = !method.isCash
            row.paymentAmountInput.isFocusableInTouchMode = !method.isCash
            row.paymentAmountInput.setText(formattedAmount(amountByMethodId[method.id] ?: BigDecimal.ZERO))
            // Moves the whole total onto this method.
            row.transferFromCashButton.setOnClickListener {
                if (isUpdatingState) return@setOnClickListener
                allMethods.forEach { allocation ->
                    amountByMethodId[allocation.id] = BigDecimal.ZERO.scaleMoney()
                }
                // After every row is zeroed, the whole total goes to this method. The
                // received-cash field is cleared, so change falls back to exact cash.
                amountByMethodId[method.id] = state.totals.total.scaleMoney()
                setReceivedCashText(dialogBinding, null)
                refreshDialogState(dialogBinding)
            }
            // Gaining focus selects all the text (posted to the view's queue). Losing focus
            // rewrites the field from the map, so "12,50" becomes "12.5".
            row.paymentAmountInput.setOnFocusChangeListener { _, hasFocus ->
                if (method.isCash) return@setOnFocusChangeListener
                if (hasFocus) {
                    row.paymentAmountInput.post { row.paymentAmountInput.selectAll() }
                } else if (!isUpdatingState) {
                    row.paymentAmountInput.setText(
                        formattedAmount(amountByMethodId[method.id] ?: BigDecimal.ZERO.scaleMoney()),
                    )
                }
            }
            // Empty or unparseable text counts as 0.00. With a cash method, cash absorbs the
            // difference. Without one, the value is capped so the rows never pass the total: with
            // a total of 30 and other rows at 20, typing 15 stores 10. The field still shows 15
            // until it loses focus.
            row.paymentAmountInput.doAfterTextChanged { editable ->
                if (isUpdatingState || method.isCash) return@doAfterTextChanged
                val parsed = editable?.toString().orEmpty().trim().toBigDecimalOrNullSafe()?.scaleMoney()
                    ?: BigDecimal.ZERO.scaleMoney()
                val other = nonCashAllocated(excludeMethodId = method.id)
                amountByMethodId[method.id] = parsed
                val cashRemainder = state.totals.total.scaleMoney().subtract(other).subtract(parsed).scaleMoney()
                if (cashMethod != null) {
                    rebalanceCash()
                } else if (cashRemainder < BigDecimal.ZERO) {
                    amountByMethodId[method.id] = state.totals.total.scaleMoney().subtract(other)
                        .scaleMoney()
                        .coerceAtLeast(BigDecimal.ZERO.scaleMoney())
                }
                refreshDialogState(dialogBinding)
            }
            paymentRows[method.id] = row
            dialogBinding.paymentRowsContainer.addView(row.root)
        }

        /**
         * Gaining focus selects non-empty text. Losing focus rewrites valid input in normal form,
         * and empties the field when the text cannot be parsed.
         */
        dialogBinding.receivedCashInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (!dialogBinding.receivedCashInput.text.isNullOrEmpty()) {
                    dialogBinding.receivedCashInput.post { dialogBinding.receivedCashInput.selectAll() }
                }
            } else if (!isUpdatingState) {
                val raw = dialogBinding.receivedCashInput.text?.toString().orEmpty().trim()
                if (raw.isNotEmpty()) {
                    val parsed = raw.toBigDecimalOrNullSafe()
                    setReceivedCashText(dialogBinding, parsed?.scaleMoney())
                }
            }
        }
        /**
         * Every edit recomputes the change.
         */
        dialogBinding.receivedCashInput.doAfterTextChanged {
            if (isUpdatingState) return@doAfterTextChanged
            refreshDialogState(dialogBinding)
        }
        dialogBinding.cashQuick5Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(5))
        }
        dialogBinding.cashQuick10Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(10))
        }
        dialogBinding.cashQuick20Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(20))
        }
        dialogBinding.cashQuick50Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(50))
        }
        dialogBinding.cashQuick100Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(100))
        }
        dialogBinding.cashQuick200Button.setOnClickListener {
            addQuickCashAmount(dialogBinding, BigDecimal.valueOf(200))
        }
        /**
         * Clearing returns to exact-cash mode.
         */
        dialogBinding.cashQuickClearButton.setOnClickListener {
            if (isUpdatingState) return@setOnClickListener
            setReceivedCashText(dialogBinding, null)
            refreshDialogState(dialogBinding)
        }

        /**
         * Draws once before showing, so totals and the cash section are filled from the start.
         */
        refreshDialogState(dialogBinding)
        /**
         * Full-screen dialog whose soft keyboard starts hidden.
         */
        val dialog = Dialog(requireContext(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen).apply {
            setContentView(dialogBinding.root)
            setCancelable(true)
            window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            show()
        }
        dialogBinding.cancelPaymentButton.setOnClickListener {
            dialog.dismiss()
        }

        /**
         * Keeps only positive amounts as payments and requires their rounded sum to equal the
         * total exactly. Any cash part must be covered by the received amount, or by exact cash
         * when the field is blank. receivedCash is null when no cash is due.
         */
        dialogBinding.finishPaymentButton.setOnClickListener {
            val payments = allMethods.mapNotNull { method ->
                val amount = (amountByMethodId[method.id] ?: BigDecimal.ZERO).scaleMoney()
                if (amount <= BigDecimal.ZERO) null else CheckoutPayment(method.id, amount)
            }
            if (payments.isEmpty()) {
                Toast.makeText(requireContext(), R.string.payment_selection_empty_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val paymentTotal = payments.fold(BigDecimal.ZERO) { acc, payment -> acc.add(payment.amount) }
            if (paymentTotal.scaleMoney() != state.totals.total.scaleMoney()) {
                Toast.makeText(requireContext(), R.string.payment_total_mismatch_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val cashRequired = cashAllocated()
            val receivedCash = parsedReceivedCashOrExact(dialogBinding)
            if (cashRequired > BigDecimal.ZERO && (receivedCash == null || receivedCash < cashRequired)) {
                dialogBinding.receivedCashInput.error = getString(R.string.received_cash_too_small_error)
                return@setOnClickListener
            }
            dialogBinding.receivedCashInput.error = null

            viewModel.checkoutWithPayments(payments, receivedCash)
            // Closes only after checkout is requested; any failed check above returns and leaves
            // the dialog open.
            dialog.dismiss()
        }
    }

    // With forceAdvanced, quantity, price and discount are all shown. Otherwise only the fields
    // the item needs appear, filled in with 1 and the item price.
    private fun showAddItemOptionsDialog(item: PosItem, forceAdvanced: Boolean) {
        val dialogBinding = DialogAddItemOptionsBinding.inflate(layoutInflater)
        dialogBinding.quantityInput.setText("1")
        dialogBinding.priceInput.setText(item.price.stripTrailingZeros().toPlainString())
        dialogBinding.discountInput.setText("")
        val showQuantity = forceAdvanced || item.isVariableQuantity
        val showPrice = forceAdvanced || item.isCustomPrice
        dialogBinding.quantityInputLayout.isVisible = showQuantity
        dialogBinding.priceInputLayout.isVisible = showPrice
        dialogBinding.discountInputLayout.isVisible = forceAdvanced

        val messageText = when {
            forceAdvanced -> getString(R.string.add_item_options_message)
            showQuantity && showPrice -> "Vnesi kolicino in ceno."
            showQuantity -> "Vnesi kolicino."
            showPrice -> "Vnesi ceno."
            else -> getString(R.string.add_item_options_message)
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.add_item_options_title, item.name))
            .setMessage(messageText)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton(R.string.add_item_action) { _, _ ->
                val quantity = if (showQuantity) {
                    // Hidden fields fall back to quantity 1 and the item's own price. Quantity
                    // must be a whole number.
                    dialogBinding.quantityInput.text?.toString().orEmpty().trim().toIntOrNull()
                } else {
                    1
                }
                val price = if (showPrice) {
                    dialogBinding.priceInput.text?.toString().orEmpty().trim().toBigDecimalOrNullSafe()
                } else {
                    item.price
                }
                // The discount is read only in advanced mode, and blank means zero.
                val discountPercent = dialogBinding.discountInput.text?.toString().orEmpty().trim().let { raw ->
                    if (forceAdvanced && raw.isNotBlank()) raw.toBigDecimalOrNullSafe() else BigDecimal.ZERO
                }
                // Needs quantity above 0 and price above 0, and a typed discount must parse. Any
                // failure shows a toast and adds nothing.
                if (quantity == null || quantity <= 0 || price == null || price <= BigDecimal.ZERO || discountPercent == null) {
                    Toast.makeText(requireContext(), R.string.invalid_add_item_options, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                viewModel.addConfiguredItem(item, quantity, price, discountPercent)
            }
            .show()
    }

    // Edits one cart line with a keypad inside the dialog. activeNumericInput tracks which numeric
    // field the keypad writes to, starting with quantity.
    private fun showLineEditDialog(item: CartLineUi) {
        val dialogBinding = DialogLineEditBinding.inflate(layoutInflater)
        val numericInputs = listOf(
            dialogBinding.quantityInput,
            dialogBinding.priceInput,
            dialogBinding.discountInput,
        )
        var activeNumericInput = dialogBinding.quantityInput

        dialogBinding.quantityInput.setText(item.quantity.toString())
        dialogBinding.priceInput.setText(item.currentPrice.stripTrailingZeros().toPlainString())
        // A zero discount appears as an empty field instead of "0".
        dialogBinding.discountInput.setText(item.currentDiscountPercent.stripTrailingZeros().toPlainString().takeIf { it != "0" } ?: "")
        dialogBinding.noteInput.setText(item.currentNote.orEmpty())

        // Numeric fields are typed via the on-screen keypad, so the soft keyboard stays hidden.
        numericInputs.forEach { input ->
            input.showSoftInputOnFocus = false
            // Focusing a numeric field makes it the keypad's target, disables the decimal key for
            // quantity, and hides any open soft keyboard.
            input.setOnFocusChangeListener { focusedView, hasFocus ->
                if (hasFocus) {
                    activeNumericInput = input
                    dialogBinding.keyDecimal.isEnabled = input != dialogBinding.quantityInput
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }
        }

        dialogBinding.quantityMinusButton.setOnClickListener {
            adjustQuantity(dialogBinding, item, -1)
        }
        dialogBinding.quantityPlusButton.setOnClickListener {
            adjustQuantity(dialogBinding, item, 1)
        }

        // Digit keys insert at the cursor of the field that is currently the keypad's target.
        listOf(
            dialogBinding.key0 to "0",
            dialogBinding.key1 to "1",
            dialogBinding.key2 to "2",
            dialogBinding.key3 to "3",
            dialogBinding.key4 to "4",
            dialogBinding.key5 to "5",
            dialogBinding.key6 to "6",
            dialogBinding.key7 to "7",
            dialogBinding.key8 to "8",
            dialogBinding.key9 to "9",
            dialogBinding.keyDecimal to ",",
        ).forEach { (button, value) ->
            button.setOnClickListener {
                insertNumericValue(activeNumericInput, value)
            }
        }
        dialogBinding.keyDelete.setOnClickListener {
            deleteNumericValue(activeNumericInput)
        }
        // Takes the place of the keyDecimal listener set in the loop above, so the comma key
        // writes only into price or discount.
        dialogBinding.keyDecimal.setOnClickListener {
            if (activeNumericInput != dialogBinding.quantityInput) {
                insertNumericValue(activeNumericInput, ",")
            }
        }
        // Makes the quantity negative and keeps its size, so 3 and −3 both become −3. Unparseable
        // text uses the line's current quantity.
        dialogBinding.refundButton.setOnClickListener {
            val quantity = dialogBinding.quantityInput.text?.toString().orEmpty().trim().toIntOrNull() ?: item.quantity
            dialogBinding.quantityInput.setText((-kotlin.math.abs(quantity)).toString())
        }

        val keyColor = ContextCompat.getColor(requireContext(), R.color.editDialogKey)
        val textColor = ContextCompat.getColor(requireContext(), R.color.editDialogText)
        val strokeColor = ContextCompat.getColor(requireContext(), R.color.editDialogStroke)
        listOf(
            dialogBinding.key0,
            dialogBinding.key1,
            dialogBinding.key2,
            dialogBinding.key3,
            dialogBinding.key4,
            dialogBinding.key5,
            dialogBinding.key6,
            dialogBinding.key7,
            dialogBinding.key8,
            dialogBinding.key9,
            dialogBinding.keyDecimal,
            dialogBinding.keyDelete,
        ).forEach { button ->
            button.backgroundTintList = ColorStateList.valueOf(keyColor)
            button.setTextColor(textColor)
            button.strokeColor = ColorStateList.valueOf(strokeColor)
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.edit_line_title))
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton(R.string.save_line_action, null)
            .show()

        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_edit_dialog)
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(textColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.editDialogOrange),
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.editDialogMuted),
        )
        // Needs a nonzero whole quantity (negative for refunds) and a price above 0. A blank or
        // unparseable discount counts as 0. Invalid input shows a toast and keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val quantity = dialogBinding.quantityInput.text?.toString().orEmpty().trim().toIntOrNull()
            val price = dialogBinding.priceInput.text?.toString().orEmpty().trim().toBigDecimalOrNullSafe()
            val discount = dialogBinding.discountInput.text?.toString().orEmpty().trim().toBigDecimalOrNullSafe() ?: BigDecimal.ZERO
            val note = dialogBinding.noteInput.text?.toString()
            if (quantity == null || quantity == 0 || price == null || price <= BigDecimal.ZERO) {
                Toast.makeText(requireContext(), R.string.invalid_line_values, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.updateLineDetails(item.id, quantity, price, discount, note)
            dialog.dismiss()
        }
        // The keyboard starts hidden, and adjust-resize shrinks the content when the note field
        // brings it up.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        // Scrolls until the note field's bottom edge is visible, posted so it runs after the focus
        // change.
        dialogBinding.noteInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialogBinding.root.post {
                    dialogBinding.root.smoothScrollTo(0, dialogBinding.noteInput.bottom)
                }
            }
        }
        // Quantity starts focused, matching the keypad's initial target.
        dialogBinding.quantityInput.requestFocus()
    }

    // Changes only the size of the quantity: −3 with +1 gives −4, 3 with −1 gives 2, and 1 with −1
    // stays 1. Empty or unparseable text starts from the line's quantity. 0 counts as positive, so
    // 0 with −1 gives 1.
    private fun adjustQuantity(
        binding: DialogLineEditBinding,
        item: CartLineUi,
        delta: Int,
    ) {
        val current = binding.quantityInput.text?.toString().orEmpty().trim().toIntOrNull() ?: item.quantity
        // Keeps the sign (refund lines are negative) and changes only the magnitude.
        val sign = if (current < 0) -1 else 1
        val magnitude = kotlin.math.abs(current)
        val updatedMagnitude = (magnitude + delta).coerceAtLeast(1)
        val updated = sign * updatedMagnitude
        binding.quantityInput.setText(updated.toString())
        binding.quantityInput.setSelection(binding.quantityInput.text?.length ?: 0)
    }

    // Replaces the selection, or inserts at the cursor, and moves the cursor past the new text.
    // Indices are clamped because selection offsets are −1 when the field has no cursor. A second
    // comma is ignored only when nothing is selected, so typing over a selected comma still works.
    private fun insertNumericValue(input: TextInputEditText, value: String) {
        val text = input.text ?: return
        val start = input.selectionStart.coerceAtLeast(0).coerceAtMost(text.length)
        val end = input.selectionEnd.coerceAtLeast(start).coerceAtMost(text.length)
        if (value == "," && text.contains(",") && start == end) {
            return
        }
        text.replace(start, end, value)
        input.setSelection((start + value.length).coerceAtMost(text.length))
    }

    // Deletes the selection if there is one. Otherwise it removes the character before the cursor
    // and does nothing at the start.
    private fun deleteNumericValue(input: TextInputEditText) {
        val text = input.text ?: return
        val start = input.selectionStart.coerceAtLeast(0).coerceAtMost(text.length)
        val end = input.selectionEnd.coerceAtLeast(start).coerceAtMost(text.length)
        if (start != end) {
            text.delete(start, end)
            input.setSelection(start)
            return
        }
        if (start <= 0) return
        text.delete(start - 1, start)
        input.setSelection(start - 1)
    }

    // Dismisses the snackbar, stops the bring-to-front loop and restores dark status-bar icons.
    // The binding is cleared last because the insets call still reads it.
    override fun onDestroyView() {
        fiscalizingSnackbar?.dismiss()
        fiscalizingSnackbar = null
        bringToFrontJob?.cancel()
        bringToFrontJob = null
        WindowCompat.getInsetsController(requireActivity().window, binding.root).isAppearanceLightStatusBars = true
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Argument key that the view-model factory reads the user id from.
         */
        private const val ARG_USER_ID = "userId"
    }
}
