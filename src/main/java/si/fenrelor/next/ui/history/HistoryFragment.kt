/*
 * Shows the receipt history screen: a filterable receipt list, per-receipt preview, copy printing,
 * storno and resend, a backoffice sync button, and traffic reports by day, month or date range.
 * HistoryViewModel does the work; the fragment sends it clicks and chosen filters and draws what
 * its flows emit. Date filters live in the fragment as LocalDate and go to the view model with the
 * invoice text whenever a filter changes or refresh is pressed. All dates go through
 * MaterialDatePicker, whose UTC-midnight millis are turned into Ljubljana-zone dates by the same
 * conversion in each picker path.
 */
package si.fenrelor.next.ui.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.datepicker.MaterialDatePicker
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.LocalDate
import java.util.Locale
import si.fenrelor.next.CashRegisterApplication
import si.fenrelor.next.R
import si.fenrelor.next.core.model.ReceiptSummary
import si.fenrelor.next.databinding.FragmentHistoryBinding
import si.fenrelor.next.ui.receipt.showReceiptPreviewDialog

class HistoryFragment : Fragment() {
    /**
     * Only non-null between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentHistoryBinding? = null
    private val binding get() = _binding!!
    /**
     * Lazy, so the factory runs on first access, when requireActivity() needs the fragment
     * attached; the view model outlives view recreation.
     */
    private val viewModel: HistoryViewModel by viewModels {
        HistoryViewModel.factory((requireActivity().application as CashRegisterApplication).appContainer)
    }

    /**
     * Both bounds are null when unset and are kept independently, so either may be set alone or
     * after the other.
     */
    private var fromDate: LocalDate? = null
    private var toDate: LocalDate? = null

    /**
     * Built with the fragment and reused across views; its lambdas reach viewModel only when a row
     * is clicked.
     */
    private val adapter = ReceiptAdapter(
        onPreview = { receipt -> viewModel.openReceiptPreview(receipt.id) },
        onCopy = { receipt -> viewModel.printReceiptCopy(receipt.id) },
        onStorno = { receipt -> confirmStorno(receipt) },
        onResend = { receipt -> viewModel.resendReceipt(receipt.id) },
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.receiptList.layoutManager = LinearLayoutManager(requireContext())
        binding.receiptList.adapter = adapter
        binding.reportButton.setOnClickListener { showTrafficReportOptions() }
        binding.refreshButton.setOnClickListener { applyFilters() }
        binding.backofficeSyncButton.setOnClickListener { viewModel.testAndRunBackofficeSync() }
        binding.fromDateButton.setOnClickListener { pickDate(true) }
        binding.toDateButton.setOnClickListener { pickDate(false) }
        // Resets the local dates and the invoice field, then lets the view model clear its
        // filters; applyFilters is not called here.
        binding.clearFiltersButton.setOnClickListener {
            fromDate = null; toDate = null
            binding.invoiceFilterInput.setText("")
            renderFilterButtons()
            viewModel.clearFilters()
        }
        renderFilterButtons()

        // repeatOnLifecycle on the view lifecycle stops these collectors before onDestroyView, so
        // the binding getter is non-null whenever they touch views.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        adapter.stornoEnabled = state.stornoEnabled
                        adapter.submitList(state.receipts)
                        binding.progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                        // The empty message only shows once loading is done, so an empty list
                        // during loading shows just the progress bar.
                        binding.emptyState.visibility = if (!state.isLoading && state.receipts.isEmpty()) View.VISIBLE else View.GONE
                        binding.backofficeSyncButton.isEnabled = !state.isSyncing
                        binding.backofficeSyncButton.text = if (state.isSyncing) {
                            "Preverjam povezavo in sinhroniziram..."
                        } else {
                            "Testiraj in zaženi sinhronizacijo"
                        }
                    }
                }
                launch {
                    viewModel.previewEvents.collect { preview ->
                        showReceiptPreviewDialog(preview) {
                            viewModel.printPendingReport()
                        }
                    }
                }
                launch {
                    viewModel.messages.collect { message ->
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    }
                }
                launch {
                    viewModel.backofficeSyncResults.collect { message ->
                        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                            .setTitle("Sinhronizacija s pisarno")
                            .setMessage(message)
                            .setPositiveButton("V redu", null)
                            .show()
                    }
                }
            }
        }
    }

    private fun applyFilters() {
        // A null editable becomes an empty string, so the view model always gets a non-null
        // invoice filter.
        val invoice = binding.invoiceFilterInput.text?.toString().orEmpty()
        viewModel.applyFilters(invoice, fromDate, toDate)
    }

    private fun pickDate(isFrom: Boolean) {
        // The picker's selection is the day's UTC midnight.
        val initialMillis = (if (isFrom) fromDate else toDate)
            ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(getString(if (isFrom) R.string.history_filter_from else R.string.history_filter_to))
            .setSelection(initialMillis)
            .build()
        picker.addOnPositiveButtonClickListener { selection ->
            val date = Instant.ofEpochMilli(selection).atZone(ZONE_ID).toLocalDate()
            // Setting one bound then re-applying means each confirmed pick reloads the list at
            // once.
            if (isFrom) fromDate = date else toDate = date
            renderFilterButtons()
            applyFilters()
        }
        // Separate tags keep the from- and to-pickers apart in the child fragment manager.
        picker.show(childFragmentManager, if (isFrom) "history-from-date" else "history-to-date")
    }

    private fun renderFilterButtons() {
        // A set date shows as dd.MM.yyyy; an unset one falls back to the button's plain label.
        binding.fromDateButton.text = fromDate?.format(DATE_FORMATTER)
            ?: getString(R.string.history_filter_from)
        binding.toDateButton.text = toDate?.format(DATE_FORMATTER)
            ?: getString(R.string.history_filter_to)
    }

    /**
     * Storno only runs from the positive button; cancelling does nothing.
     */
    private fun confirmStorno(receipt: ReceiptSummary) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.storno_dialog_title, receipt.billNumber))
            .setMessage(getString(R.string.storno_dialog_message, receipt.billNumber))
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton(R.string.storno_action) { _, _ ->
                viewModel.stornoReceipt(receipt.id)
            }
            .show()
    }

    private fun showTrafficReportOptions() {
        val layout = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_history_report_options, null, false)
        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.history_report_title)
            .setView(layout)
            .setNegativeButton(R.string.cancel_action, null)
            .create()
        // Read lazily so it returns the checkbox state at the moment a report button is tapped.
        val includeItems: () -> Boolean = {
            layout.findViewById<com.google.android.material.checkbox.MaterialCheckBox>(R.id.reportIncludeItemsCheck).isChecked
        }
        layout.findViewById<View>(R.id.reportDailyButton).setOnClickListener {
            // Captured before dismiss and carried into the later picker callbacks, so later
            // changes to the dialog cannot alter it.
            val includeSoldItems = includeItems()
            dialog.dismiss()
            pickReportDate(getString(R.string.history_report_pick_day)) { date ->
                viewModel.openDailyTrafficReport(date, includeSoldItems)
            }
        }
        layout.findViewById<View>(R.id.reportMonthlyButton).setOnClickListener {
            val includeSoldItems = includeItems()
            dialog.dismiss()
            pickReportMonth(includeSoldItems)
        }
        layout.findViewById<View>(R.id.reportRangeButton).setOnClickListener {
            val includeSoldItems = includeItems()
            dialog.dismiss()
            pickCustomRange(includeSoldItems)
        }
        dialog.show()
    }

    private fun pickCustomRange(includeSoldItems: Boolean = false) {
        // Two pickers in sequence; the second opens on the first date so the user starts from it.
        pickReportDate(getString(R.string.history_report_pick_from)) { selectedFrom ->
            pickReportDate(
                title = getString(R.string.history_report_pick_to),
                initialDate = selectedFrom
            ) { selectedTo ->
                val from = minOf(selectedFrom, selectedTo)
                // minOf and maxOf order the pair, so picking day 10 first and day 3 second still
                // asks for day 3 through day 10.
                val to = maxOf(selectedFrom, selectedTo)
                viewModel.openRangeTrafficReport(from, to, includeSoldItems)
            }
        }
    }

    private fun pickReportMonth(includeSoldItems: Boolean = false) {
        val current = java.time.YearMonth.now(ZONE_ID)
        // Index 0 is the current month in the Ljubljana zone, index 23 is 23 months back; which
        // from setItems indexes this list directly.
        val months = (0 until 24).map { current.minusMonths(it.toLong()) }
        val labels = months.map(::formatMonthLabel).toTypedArray()
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.history_report_pick_month)
            .setItems(labels) { _, which ->
                viewModel.openMonthlyTrafficReport(months[which], includeSoldItems)
            }
            .show()
    }

    /**
     * Gives the standalone full Slovenian month name in upper case followed by the month number
     * and year in MM.yyyy.
     */
    private fun formatMonthLabel(month: java.time.YearMonth): String =
        month.month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, SLOVENIAN_LOCALE)
            .uppercase(SLOVENIAN_LOCALE) + " " + month.format(MONTH_FORMATTER)

    private fun pickReportDate(
        title: String,
        initialDate: LocalDate? = null,
        onSelected: (LocalDate) -> Unit,
    ) {
        // The same UTC-midnight encoding as pickDate; a null initial date leaves the picker on its
        // default.
        val initialMillis = initialDate
            ?.atStartOfDay(ZoneOffset.UTC)
            ?.toInstant()
            ?.toEpochMilli()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(title)
            .setSelection(initialMillis)
            .build()
        picker.addOnPositiveButtonClickListener { selection ->
            val date = Instant.ofEpochMilli(selection).atZone(ZONE_ID).toLocalDate()
            onSelected(date)
        }
        // The title is part of the tag, so the from and to range pickers get different tags.
        picker.show(childFragmentManager, "traffic-report-picker-$title")
    }

    override fun onDestroyView() {
        // Dropped before super so nothing keeps the old view tree alive after the view is
        // destroyed.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Every picker result is read in this zone, and the month list counts back from today in
         * it as well.
         */
        private val ZONE_ID: ZoneId = ZoneId.of("Europe/Ljubljana")
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        private val MONTH_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("MM.yyyy")
        private val SLOVENIAN_LOCALE: Locale = Locale.forLanguageTag("sl-SI")
    }
}
