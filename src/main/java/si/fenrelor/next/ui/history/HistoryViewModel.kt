/*
 * Backs the receipt history screen. It loads filtered receipts and the storno setting into
 * uiState, and runs each user action in its own viewModelScope coroutine that uses the repository,
 * fiscal queue, renderer, printer and backoffice sync from AppContainer. Results reach the UI
 * through three buffered SharedFlows: short messages, backoffice sync summaries and preview
 * models. Filter fields and the last rendered traffic report are plain mutable state. They are
 * read later by refresh and printPendingReport, so applyFilters or an open*TrafficReport call must
 * come first for them to matter.
 */
package si.fenrelor.next.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import si.fenrelor.next.AppContainer
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ReceiptCopyInfo
import si.fenrelor.next.core.printer.PrinterConnectionType
import si.fenrelor.next.core.printer.ReceiptPrintStatus
import si.fenrelor.next.ui.receipt.ReceiptPreviewModel
import si.fenrelor.next.ui.receipt.buildReceiptQrContent

class HistoryViewModel(private val appContainer: AppContainer) : ViewModel() {
    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState
    /**
     * Every send on this flow uses tryEmit, which never suspends. With no collector the message is
     * simply lost, and when a collector lags with two messages already buffered, later ones are
     * dropped. stornoReceipt sends two in a row, which this capacity holds.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val messages: SharedFlow<String> = _messages
    /**
     * Sends here use emit, so a slow collector makes the sync coroutine wait instead of dropping
     * the summary.
     */
    private val _backofficeSyncResults = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val backofficeSyncResults: SharedFlow<String> = _backofficeSyncResults
    /**
     * Receipt, copy, storno and report previews all go out on this flow with the suspending emit.
     */
    private val _previewEvents = MutableSharedFlow<ReceiptPreviewModel>(extraBufferCapacity = 1)
    val previewEvents: SharedFlow<ReceiptPreviewModel> = _previewEvents
    /**
     * Holds the text of the last traffic report that was actually shown; printPendingReport prints
     * exactly this text. Only openTrafficReport sets it, and nothing here clears it.
     */
    private var pendingReportPreview: String? = null
    /**
     * The three filters are passed unchanged, nulls included, to getFilteredReceipts on every
     * refresh.
     */
    private var filterInvoiceNumber: Int? = null
    private var filterFromDate: LocalDate? = null
    private var filterToDate: LocalDate? = null

    init {
        // Loads the list as soon as the ViewModel is created, with no filters set.
        refresh()
    }

    fun applyFilters(invoiceNumberInput: String, fromDate: LocalDate?, toDate: LocalDate?) {
        // Blank or non-numeric input gives null rather than an error. For example, " 42 " becomes
        // 42, while "" or "4a" drops the invoice-number filter.
        filterInvoiceNumber = invoiceNumberInput.trim().ifEmpty { null }?.toIntOrNull()
        filterFromDate = fromDate
        filterToDate = toDate
        refresh()
    }

    fun clearFilters() {
        filterInvoiceNumber = null
        filterFromDate = null
        filterToDate = null
        refresh()
    }

    /**
     * Each call starts its own coroutine, and each one overwrites the whole state when it
     * finishes.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            val settings = appContainer.repository.getBusinessSettings()
            val receipts = appContainer.repository.getFilteredReceipts(filterInvoiceNumber, filterFromDate, filterToDate)
            // A fresh state replaces the old one instead of a copy. isSyncing is read back from
            // the current value so that a refresh during testAndRunBackofficeSync keeps the
            // syncing flag set.
            _uiState.value = HistoryUiState(
                receipts = receipts,
                stornoEnabled = settings.stornoEnabled,
                isLoading = false,
                isSyncing = _uiState.value.isSyncing
            )
        }
    }

    fun testAndRunBackofficeSync() {
        // Ignores repeated taps while a sync is already marked as running.
        if (_uiState.value.isSyncing) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncing = true)
            try {
                val result = appContainer.backofficeSyncProcessor.testAndSyncPendingOrders()
                // Builds a multi-line summary of the synced, failed and still-queued counts. The
                // first error is added only when it is non-blank.
                _backofficeSyncResults.emit(buildString {
                    append("Povezava s pisarno je uspe\u0161na.\n")
                    append("Sinhroniziranih ra\u010dunov: ").append(result.syncedCount).append("\n")
                    append("Napak pri ra\u010dunih: ").append(result.failedCount).append("\n")
                    append("\u0160e \u010dakajo\u010dih ra\u010dunov: ").append(result.queuedCount)
                    result.firstError?.takeIf { it.isNotBlank() }?.let {
                        append("\n\nNapaka: ").append(it)
                    }
                })
                // The list is reloaded only after a successful sync; the error path just reports.
                refresh()
            } catch (error: Exception) {
                _backofficeSyncResults.emit(
                    "Preizkus sinhronizacije ni uspel.\n\n" + (error.message ?: "Neznana napaka.")
                )
            } finally {
                // Runs on success and failure alike, so the syncing flag cannot stay set.
                _uiState.value = _uiState.value.copy(isSyncing = false)
            }
        }
    }

    /**
     * Shows a read-only preview of a stored receipt. The third argument false hides the print
     * action, and the text is rendered for the current printer profile.
     */
    fun openReceiptPreview(receiptId: Long) {
        viewModelScope.launch {
            val order = appContainer.repository.getClosedOrder(receiptId)
            // An unknown id produces a message and no preview.
            if (order == null) {
                _messages.tryEmit("Racuna ni bilo mogoce naloziti.")
                return@launch
            }
            val settings = appContainer.repository.getBusinessSettings()
            val printerSettings = appContainer.repository.getPrinterSettings()
            val rendered = appContainer.receiptRenderer.render(
                order,
                appContainer.printerProfile(printerSettings),
                settings
            )
            // Storno receipts get a different title prefix from normal receipts.
            val title = if (order.isStorno) {
                "Predogled storna #" + order.billNumber
            } else {
                "Predogled racuna #" + order.billNumber
            }
            _previewEvents.emit(
                ReceiptPreviewModel(
                    title,
                    rendered,
                    false,
                    qrContent = if (settings.receiptQrEnabled || settings.fursEnvironment == "TEST") buildReceiptQrContent(order) else null,
                    showFiscalIdentifiers = settings.fursEnvironment == "TEST",
                    zoi = order.protectiveId ?: order.protectiveIdCode,
                    eor = order.uniqueInvoiceId
                )
            )
        }
    }

    /**
     * Hands the stored receipt to submitOrQueue and shows whatever message that call returns.
     */
    fun resendReceipt(receiptId: Long) {
        viewModelScope.launch {
            val order = appContainer.repository.getClosedOrder(receiptId)
            if (order == null) {
                _messages.tryEmit("Racuna ni bilo mogoce naloziti.")
                return@launch
            }
            val result = appContainer.fiscalQueueProcessor.submitOrQueue(order)
            // Reloads before showing the message so the list already reflects the new submission
            // state.
            refresh()
            _messages.tryEmit(result.message)
        }
    }

    /**
     * Prints a numbered copy of a receipt. The copy number and time are fixed before rendering,
     * but the copy is stored only after the printer reports PRINTED.
     */
    fun printReceiptCopy(receiptId: Long) {
        viewModelScope.launch {
            val order = appContainer.repository.getClosedOrder(receiptId)
            if (order == null) {
                _messages.tryEmit("Racuna ni bilo mogoce naloziti.")
                return@launch
            }
            val settings = appContainer.repository.getBusinessSettings()
            val printerSettings = appContainer.repository.getPrinterSettings()
            val printerProfile = appContainer.printerProfile(printerSettings)
            // Instant.now() is read once, so the printed time and the stored printedAtEpochMillis
            // are identical.
            val copyInfo = ReceiptCopyInfo(
                copyNumber = appContainer.repository.getNextReceiptCopyNumber(receiptId),
                printedAt = Instant.now()
            )
            val rendered = appContainer.receiptRenderer.render(
                order,
                printerProfile,
                settings,
                copyInfo
            )
            // With the PREVIEW connection nothing is printed. The copy is shown on screen and
            // deliberately not recorded.
            if (printerProfile.connectionType == PrinterConnectionType.PREVIEW) {
                _previewEvents.emit(
                    ReceiptPreviewModel(
                        "Kopija racuna #" + order.billNumber,
                        rendered,
                        false,
                        qrContent = if (settings.receiptQrEnabled || settings.fursEnvironment == "TEST") buildReceiptQrContent(order) else null,
                        showFiscalIdentifiers = settings.fursEnvironment == "TEST",
                        zoi = order.protectiveId ?: order.protectiveIdCode,
                        eor = order.uniqueInvoiceId
                    )
                )
                _messages.tryEmit("Tiskalnik je nastavljen na predogled. Evidenca kopije ni bila zabelezena.")
                return@launch
            }
            val result = appContainer.receiptPrinter(printerSettings).print(
                order = order,
                profile = printerProfile,
                businessSettings = settings,
                copyInfo = copyInfo,
                qrContent = if (settings.receiptQrEnabled || settings.fursEnvironment == "TEST") buildReceiptQrContent(order) else null
            )
            // Any status other than PRINTED reports the printer's message and stores no copy.
            if (result.status != ReceiptPrintStatus.PRINTED) {
                _messages.tryEmit(result.message)
                return@launch
            }
            // Stores the same copy number that was printed on the copy.
            appContainer.repository.recordReceiptCopy(
                orderId = order.id,
                copyNumber = copyInfo.copyNumber,
                printedAtEpochMillis = copyInfo.printedAt.toEpochMilli()
            )
            refresh()
            _messages.tryEmit(result.message)
        }
    }

    /**
     * Creates a storno for a receipt, submits it for fiscalization, and then previews it.
     */
    fun stornoReceipt(receiptId: Long) {
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            // The setting is checked before anything is created, so a disabled storno changes no
            // data.
            if (!settings.stornoEnabled) {
                _messages.tryEmit("Storno racunov je izklopljen v nastavitvah.")
                return@launch
            }
            // Any exception from creating the storno or submitting it is caught here and turned
            // into a message below. The settings loaded above travel along for rendering.
            val result = runCatching {
                val stornoOrder = appContainer.repository.stornoReceipt(receiptId)
                val submission = appContainer.fiscalQueueProcessor.submitOrQueue(stornoOrder)
                Triple(submission.order, settings, submission.message)
            }
            if (result.isFailure) {
                _messages.tryEmit(result.exceptionOrNull()?.message ?: "Storna ni bilo mogoce ustvariti.")
                return@launch
            }
            val (stornoOrder, storedSettings, message) = result.getOrThrow()
            // Backoffice sync is queued only after the storno has been created and submitted
            // without throwing.
            appContainer.backofficeSyncProcessor.enqueueImmediate()
            refresh()
            // Two messages are sent back to back: the creation notice, then the fiscal submission
            // result.
            _messages.tryEmit("Storno #${stornoOrder.billNumber} je ustvarjen.")
            _messages.tryEmit(message)
            val printerSettings = appContainer.repository.getPrinterSettings()
            // Renders with the settings read at the start, not a fresh copy.
            val rendered = appContainer.receiptRenderer.render(
                stornoOrder,
                appContainer.printerProfile(printerSettings),
                storedSettings
            )
            _previewEvents.emit(
                ReceiptPreviewModel(
                    "Predogled storna #" + stornoOrder.billNumber,
                    rendered,
                    false,
                    qrContent = if (storedSettings.receiptQrEnabled || storedSettings.fursEnvironment == "TEST") buildReceiptQrContent(stornoOrder) else null,
                    showFiscalIdentifiers = storedSettings.fursEnvironment == "TEST",
                    zoi = stornoOrder.protectiveId ?: stornoOrder.protectiveIdCode,
                    eor = stornoOrder.uniqueInvoiceId
                )
            )
        }
    }

    fun openDailyTrafficReport(date: LocalDate, includeSoldItems: Boolean = false) {
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            // The same date is passed as both bounds, giving a single-day range.
            val closedOrders = appContainer.repository.getFilteredClosedOrders(null, date, date)
            openTrafficReport(buildDailyTrafficReport(settings, closedOrders, date, includeSoldItems), settings)
        }
    }

    fun openMonthlyTrafficReport(month: YearMonth, includeSoldItems: Boolean = false) {
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            // Covers the whole month. For a 30-day month the range runs from day 1 to day 30.
            val closedOrders = appContainer.repository.getFilteredClosedOrders(null, month.atDay(1), month.atEndOfMonth())
            openTrafficReport(buildMonthlyTrafficReport(settings, closedOrders, month, includeSoldItems), settings)
        }
    }

    fun openRangeTrafficReport(fromDate: LocalDate, toDate: LocalDate, includeSoldItems: Boolean = false) {
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            // The bounds are passed unchanged; no check here ensures fromDate is not after toDate.
            val closedOrders = appContainer.repository.getFilteredClosedOrders(null, fromDate, toDate)
            openTrafficReport(
                buildRangeTrafficReport(settings, closedOrders, fromDate, toDate, includeSoldItems),
                settings
            )
        }
    }

    /**
     * Prints the last shown traffic report as plain text, and does nothing if no report has been
     * opened.
     */
    fun printPendingReport() {
        val preview = pendingReportPreview ?: return
        viewModelScope.launch {
            val printerSettings = appContainer.repository.getPrinterSettings()
            val result = appContainer.receiptPrinter(printerSettings).printText(
                preview,
                appContainer.printerProfile(printerSettings)
            )
            _messages.tryEmit(result.message)
        }
    }

    private suspend fun openTrafficReport(report: TrafficReportModel, settings: BusinessSettings) {
        // An empty period produces a message and no preview, and pendingReportPreview keeps any
        // earlier report.
        if (report.orderCount == 0) {
            _messages.tryEmit("Za izbrano obdobje ni racunov.")
            return
        }
        val printerSettings = appContainer.repository.getPrinterSettings()
        val printerProfile = appContainer.printerProfile(printerSettings)
        // Renders at the printer profile's line width, so the preview matches what
        // printPendingReport would print.
        val preview = renderTrafficReport(report, settings, printerProfile.lineWidth)
        // Stored before the preview is sent, so the print action offered with this preview prints
        // this report.
        pendingReportPreview = preview
        // showPrintAction true lets the UI offer printing, which leads to printPendingReport.
        _previewEvents.emit(
            ReceiptPreviewModel(
                title = report.title,
                preview = preview,
                showPrintAction = true,
                qrContent = null
            )
        )
    }

    companion object {
        /**
         * Creates HistoryViewModel with the given container whatever modelClass is requested. The
         * unchecked cast is suppressed because of that.
         */
        fun factory(appContainer: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return HistoryViewModel(appContainer) as T
            }
        }
    }
}
