/*
 * Drives the point-of-sale screen for one cashier. The cart, selected category, customer and panel
 * state are private state flows that are merged with repository flows into one PosUiState, and
 * every cart change is written back as a draft. Checkout starts from checkoutWithPayments,
 * checkoutExactCash or checkoutWithTerminal. Payments on a card method go first to a card
 * terminal, either over HTTP or through a payment app launched by intent and then polled for
 * status, and only an approved payment reaches finalizeCheckout. finalizeCheckout checks the
 * cashier and tax rules, closes the order under the draft lock, submits it for fiscalisation, and
 * then previews or prints the receipt. Results reach the screen as text on events and as preview,
 * launch and bring-to-front events.
 */
package si.fenrelor.next.ui.pos

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import java.math.BigDecimal
import java.util.Locale
import si.fenrelor.next.AppContainer
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.TaxTreatmentTypes
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber
import si.fenrelor.next.payment.CardTerminalIntentRequest
import si.fenrelor.next.payment.TerminalPaymentRequest
import si.fenrelor.next.payment.TerminalPaymentStatusState
import si.fenrelor.next.sync.InetisCustomerLookupClient
import si.fenrelor.next.ui.receipt.ReceiptPreviewModel
import si.fenrelor.next.ui.receipt.buildReceiptQrContent
import si.fenrelor.next.ui.toEuroLabel

/**
 * A method counts as a terminal method when its trimmed, upper-cased code is exactly CARD or
 * contains KART, or its name contains KART or CARD. For example, code " card" becomes "CARD" and
 * matches, and so does a name like "Debit Card". Locale.ROOT keeps the upper-casing independent of
 * the device language.
 */
internal fun PosPaymentMethod.isTerminalMethod(): Boolean {
    val normalizedCode  = code.trim().uppercase(Locale.ROOT)
    val normalizedName  = name.trim().uppercase(Locale.ROOT)
    return normalizedCode == "CARD" ||
            normalizedCode.contains("KART") ||
            normalizedName.contains("KART") ||
            normalizedName.contains("CARD")
}

/**
 * Scoped to one cashier id. Cart and customer are mirrored to the repository draft, and init reads
 * them back, so a new instance for the same cashier resumes the same order.
 */
class PosViewModel(
    private val appContainer: AppContainer,
    private val userId: Long,
) : ViewModel() {

    companion object {
        private const val TAG = "ModernPosCheckout"
        /**
         * Compared with the fiscal result's errorCode. On a match, finalizeCheckout neither
         * confirms nor prints the receipt.
         */
        private const val UNREGISTERED_BUSINESS_PREMISE_ERROR = "S006"

        /**
         * The factory ignores modelClass and returns a PosViewModel for any request, so it should
         * be handed only to providers asking for this class.
         */
        fun factory(appContainer: AppContainer, userId: Long): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PosViewModel(appContainer, userId) as T
                }
            }
        }
    }

    /**
     * Stays null until init finds the user. Most actions, including draft writes and checkout,
     * return early while it is null.
     */
    private val cashier = MutableStateFlow<PosUser?>(null)
    private val selectedCategoryId = MutableStateFlow<Long?>(null)
    /**
     * Lines are kept in the order they were added. Every mutation is followed by persistDraft, so
     * the stored draft follows the screen.
     */
    private val cartLines = MutableStateFlow<List<OrderLineDraft>>(emptyList())
    /**
     * Reset to false when an item is added, on checkout and whenever the cart becomes empty.
     */
    private val orderExpanded = MutableStateFlow(false)
    private val selectedCustomer = MutableStateFlow<PosCustomer?>(null)
    private val inetisCustomerLookupClient = InetisCustomerLookupClient()

    /**
     * Shared eagerly so that customers.value is filled even with no subscriber, because
     * selectCustomer and findLocalCompany read it synchronously.
     */
    val customers = appContainer.repository.observeCustomers()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Text messages for the screen. There is no replay, so a message emitted while nothing
     * collects is not kept. tryEmit never suspends, using up to four extra buffer slots.
     */
    val events = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Has one buffer slot, and finalizeCheckout uses emit, which suspends if an earlier preview is
     * still unconsumed.
     */
    private val _previewEvents = MutableSharedFlow<ReceiptPreviewModel>(extraBufferCapacity = 1)
    val previewEvents: SharedFlow<ReceiptPreviewModel> = _previewEvents
    /**
     * True only while the fiscal submission runs. The finally block in finalizeCheckout resets it
     * even when submission throws.
     */
    private val _isFiscalizing = MutableStateFlow(false)
    val isFiscalizing: StateFlow<Boolean> = _isFiscalizing
    private val _cardTerminalIntentEvents = MutableSharedFlow<CardTerminalIntentRequest>(extraBufferCapacity = 1)
    val cardTerminalIntentEvents: SharedFlow<CardTerminalIntentRequest> = _cardTerminalIntentEvents
    private val _cardTerminalBringToFrontEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val cardTerminalBringToFrontEvents: SharedFlow<Unit> = _cardTerminalBringToFrontEvents
    /**
     * Set while an intent-based terminal payment awaits its outcome. Whichever of the intent
     * response, a launch failure or the poller settles it first clears it, and the others then
     * find it null or replaced and stop.
     */
    private var pendingCardCheckout: PendingCardCheckout? = null
    private var pendingCardTerminalPollingJob: Job? = null
    /**
     * Closed order held back after a preview. printPendingReceipt consumes it once, and the
     * unregistered-premise path clears it.
     */
    private var pendingReceiptForPrint: ClosedOrder? = null
    /** Draft writes run one at a time, and checkout waits for them, so it reads the cart as shown. */
    private val draftWrites = Mutex()

    /**
     * WhileSubscribed(5_000) keeps each upstream flow alive for five seconds after its last
     * collector leaves, so a short gap in collection does not restart the query.
     */
    private val categories = appContainer.repository.observeCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val paymentMethods = appContainer.repository.observeActivePaymentMethods()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * The initial value comes from runBlocking at construction, so uiState starts with real
     * settings. This blocks the constructing thread until the repository answers.
     */
    private val businessSettings = appContainer.repository.observeBusinessSettings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), runBlocking { appContainer.repository.getBusinessSettings() })

    /**
     * Null ids are filtered out, so nothing loads before a category is chosen. flatMapLatest
     * cancels the previous category's item flow on each new selection, so items from an older
     * category never arrive late.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val products = selectedCategoryId
        .filterNotNull()
        .flatMapLatest { appContainer.repository.observeItems(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Inputs are grouped into PosCatalogState and PosDraftState so that each combine stays within
     * the typed overloads of at most five flows. A change in any input rebuilds the whole
     * PosUiState.
     */
    val uiState: StateFlow<PosUiState> = combine(
        combine(categories, selectedCategoryId, products, ::PosCatalogState),
        combine(cashier, cartLines, paymentMethods, businessSettings, selectedCustomer, ::PosDraftState),
        orderExpanded
    ) { catalog, draft, expanded ->
        val totals = draft.cashier?.let { OrderMath.totals(OrderDraft(it, draft.cartLines)) } ?: OrderTotals(
            subtotal = BigDecimal.ZERO,
            discountAmount = BigDecimal.ZERO,
            taxAmount = BigDecimal.ZERO,
            total = BigDecimal.ZERO,
        )
        // Totals stay at zero while there is no cashier. checkoutEnabled needs a cashier and at
        // least one line. A single line of quantity 3 gives itemCount 1. hasCashMethod is true if
        // any active method is flagged as cash.
        PosUiState(
            cashier = draft.cashier,
            customer = draft.customer,
            categories = catalog.categories,
            selectedCategoryId = catalog.selectedCategoryId,
            products = catalog.products,
            cartLines = draft.cartLines.map { line ->
                CartLineUi(
                    id = line.lineId,
                    title = line.item.name,
                    quantity = line.quantity,
                    quantityLabel = "${line.quantity} x ${line.item.unit}",
                    currentPrice = line.customPrice,
                    detailLabel = line.buildDetailLabel(),
                    currentDiscountPercent = line.discountPercent,
                    currentNote = line.note,
                    lineTotal = OrderMath.lineTotal(line, BigDecimal.ZERO),
                )
            },
            paymentMethods = draft.paymentMethods,
            itemCount = draft.cartLines.size,
            checkoutEnabled = draft.cashier != null && draft.cartLines.isNotEmpty(),
            orderExpanded = expanded,
            cardTerminalEnabled = draft.businessSettings.cardTerminalEnabled,
            hasCashMethod = draft.paymentMethods.any { it.isCash },
            otherActionsButtonEnabled = draft.businessSettings.otherActionsButtonEnabled,
            productGridColumns = draft.businessSettings.productGridColumns,
            productGridRows = draft.businessSettings.productGridRows,
            totals = totals,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PosUiState())

    /**
     * Loads the cashier, then that cashier's saved lines and draft customer. A stored customer id
     * that matches no current customer leaves the selection null. If the user is not found,
     * nothing else is loaded and the screen stays empty.
     */
    init {
        viewModelScope.launch {
            val user = appContainer.repository.getUser(userId)
            cashier.value = user
            if (user != null) {
                cartLines.value = appContainer.repository.loadDraft(user.id)
                val customerId = appContainer.repository.getDraftCustomerId(user.id)
                if (customerId == null) {
                    selectedCustomer.value = null
                    orderExpanded.value = false
                } else {
                    selectedCustomer.value = appContainer.repository.getCustomers().firstOrNull { it.id == customerId }
                    orderExpanded.value = false
                }
            }
        }
        // Selects the first category once the list arrives, unless a category is already set. An
        // empty list leaves the selection null, so products stay empty. This collector also keeps
        // categories subscribed for the view model's lifetime.
        viewModelScope.launch {
            categories.collect { list ->
                if (selectedCategoryId.value == null) {
                    selectedCategoryId.value = list.firstOrNull()?.id
                }
            }
        }
    }

    fun selectCategory(categoryId: Long) {
        selectedCategoryId.value = categoryId
    }

    /**
     * Does nothing without a cashier. The in-memory customer is looked up in customers.value,
     * where a null id or an id not in the list gives null. The id is written to the draft exactly
     * as passed.
     */
    fun selectCustomer(customerId: Long?) {
        val currentCashier = cashier.value ?: return
        selectedCustomer.value = customerId?.let { id -> customers.value.firstOrNull { it.id == id } }
        viewModelScope.launch {
            appContainer.repository.setDraftCustomer(currentCashier.id, customerId)
        }
    }

    /**
     * Compares digits only on both sides, so "SI 12345678" matches a stored "12345678". Only
     * customers of type COMPANY qualify, and the first match wins.
     */
    fun findLocalCompany(taxNumber: String): PosCustomer? {
        val digits = taxNumber.filter { it.isDigit() }
        return customers.value.firstOrNull { customer ->
            customer.customerType == "COMPANY" &&
                customer.taxNumber?.filter { it.isDigit() } == digits
        }
    }

    /**
     * Runs the remote search in viewModelScope. onResult receives either the list or the caught
     * exception, and it is called back in that scope's context.
     */
    fun lookupInetisCompany(taxNumber: String, onResult: (Result<List<PosCustomer>>) -> Unit) {
        viewModelScope.launch {
            runCatching {
                inetisCustomerLookupClient.searchByTaxNumber(taxNumber)
            }.onSuccess { customers ->
                onResult(Result.success(customers))
            }.onFailure { error ->
                onResult(Result.failure(error))
            }
        }
    }

    /**
     * After saving, the customer is looked up again by equal name and tax number, with null
     * treated as empty, so the selection is the repository's copy. If no copy matches, the passed
     * object is used. On success the draft is stored with that customer. Any exception reaches
     * onSaved as a failure and leaves the selection unchanged.
     */
    fun saveAndSelectCustomer(customer: PosCustomer, onSaved: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveCustomer(customer)
                appContainer.repository.getCustomers().firstOrNull { saved ->
                    saved.name == customer.name && saved.taxNumber.orEmpty() == customer.taxNumber.orEmpty()
                } ?: customer
            }.onSuccess { savedCustomer ->
                selectedCustomer.value = savedCustomer
                orderExpanded.value = false
                persistDraft()
                onSaved(Result.success(Unit))
            }.onFailure { error ->
                onSaved(Result.failure(error))
            }
        }
    }

    /**
     * Ignored while the cart is empty, so the order panel cannot open with no lines.
     */
    fun toggleOrderExpanded() {
        if (cartLines.value.isEmpty()) return
        orderExpanded.value = !orderExpanded.value
    }

    /**
     * Every call appends a new line with quantity 1 at the list price, even when the same item is
     * already in the cart. Lines are never merged.
     */
    fun addItem(item: PosItem) {
        val draft = OrderLineDraft(
            lineId = nextLineId(),
            item = item,
            quantity = 1,
            customPrice = item.price,
        )
        cartLines.value = cartLines.value + draft
        orderExpanded.value = false
        persistDraft()
    }

    /**
     * A quantity below 1 becomes 1, and a price of zero or less falls back to the item price. The
     * discount is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
     */
    fun addConfiguredItem(item: PosItem, quantity: Int, price: BigDecimal, discountPercent: BigDecimal) {
        cartLines.value = cartLines.value + OrderLineDraft(
            lineId = nextLineId(),
            item = item,
            quantity = quantity.coerceAtLeast(1),
            customPrice = if (price > BigDecimal.ZERO) price else item.price,
            discountPercent = discountPercent.coerceIn(BigDecimal.ZERO, BigDecimal("100")),
        )
        orderExpanded.value = false
        persistDraft()
    }

    /**
     * Only the line with the matching id changes. An unknown id leaves the lines as they were but
     * still triggers a draft write.
     */
    fun increaseItem(lineId: Long) {
        cartLines.value = cartLines.value.map { line ->
            if (line.lineId != lineId) line else line.copy(quantity = line.quantity + 1)
        }
        persistDraft()
    }

    /**
     * A line at quantity 1 or less is removed rather than reaching 0. For example, 2 becomes 1,
     * and the next call removes the line.
     */
    fun decreaseItem(lineId: Long) {
        cartLines.value = cartLines.value.mapNotNull { line ->
            if (line.lineId != lineId) return@mapNotNull line
            if (line.quantity > 1) line.copy(quantity = line.quantity - 1) else null
        }
        if (cartLines.value.isEmpty()) {
            orderExpanded.value = false
        }
        persistDraft()
    }

    /**
     * Collapses the panel when the last line goes, matching the rule in toggleOrderExpanded.
     */
    fun removeItem(lineId: Long) {
        cartLines.value = cartLines.value.filterNot { it.lineId == lineId }
        if (cartLines.value.isEmpty()) {
            orderExpanded.value = false
        }
        persistDraft()
    }

    /**
     * Quantity 0 becomes 1, and any other value, including a negative one, is kept as given. A
     * price of zero or less reverts to the item's list price, and the discount is clamped to
     * 0..100. The note is trimmed, and a null or blank result is stored as null, so "  hi " is
     * kept as "hi".
     */
    fun updateLineDetails(
        lineId: Long,
        quantity: Int,
        price: BigDecimal,
        discountPercent: BigDecimal,
        note: String?,
    ) {
        cartLines.value = cartLines.value.map { line ->
            if (line.lineId != lineId) return@map line
            line.copy(
                quantity = if (quantity == 0) 1 else quantity,
                customPrice = if (price > BigDecimal.ZERO) price else line.item.price,
                discountPercent = discountPercent.coerceIn(BigDecimal.ZERO, BigDecimal("100")),
                note = note?.trim().takeIf { !it.isNullOrEmpty() },
            )
        }
        persistDraft()
    }

    /**
     * Clears cart, customer and panel, then stores an empty draft with no customer id.
     */
    fun clearDraft() {
        cartLines.value = emptyList()
        selectedCustomer.value = null
        orderExpanded.value = false
        persistDraft()
    }

    /**
     * Pays the displayed total with the first cash method and records the same amount as received,
     * so the change due is zero. It reads totals and methods from uiState.value, not from the
     * repository.
     */
    fun checkoutExactCash() {
        val cashMethod = uiState.value.paymentMethods.firstOrNull { it.isCash }
        if (cashMethod == null) {
            events.tryEmit("Gotovinski nacin placila ni nastavljen.")
            return
        }
        val total = uiState.value.totals.total.scaleMoney()
        checkoutWithPayments(
            payments = listOf(CheckoutPayment(cashMethod.id, total)),
            receivedCashAmount = total,
        )
    }

    /**
     * Does nothing without a cashier or with an empty cart. Settings are read fresh from the
     * repository. If any payment uses a terminal method, the sum of those payments is sent to the
     * terminal and the full list waits for its outcome; otherwise the order is finalised at once.
     * For example, 20.00 cash plus 15.50 card sends 15.50 to the terminal and, on approval,
     * records both payments.
     */
    fun checkoutWithPayments(payments: List<CheckoutPayment>, receivedCashAmount: BigDecimal?) {
        if (cashier.value == null) return
        if (cartLines.value.isEmpty()) return
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            val paymentMethodsById = uiState.value.paymentMethods.associateBy { it.id }
            val terminalPayments = payments.filter { payment ->
                val method = paymentMethodsById[payment.methodId]
                method != null && method.isTerminalMethod()
            }
            if (terminalPayments.isNotEmpty()) {
                if (!settings.cardTerminalEnabled) {
                    events.tryEmit("Besteron terminal ni vklopljen v nastavitvah.")
                    return@launch
                }
                val terminalMethod = paymentMethodsById[terminalPayments.first().methodId]
                if (terminalMethod == null) {
                    events.tryEmit("Za terminal ni nastavljen karticni nacin placila.")
                    return@launch
                }
                // Two card payments of 10.00 and 5.25 become one terminal charge of 15.25.
                val terminalAmount = terminalPayments.fold(BigDecimal.ZERO) { acc, payment ->
                    acc.add(payment.amount)
                }
                startCardTerminalCheckout(
                    amount = terminalAmount.scaleMoney(),
                    payments = payments,
                    receivedCashAmount = receivedCashAmount,
                    currentSettings = settings,
                )
                return@launch
            }
            finalizeCheckout(
                payments = payments,
                receivedCashAmount = receivedCashAmount,
                currentSettings = settings,
            )
        }
    }

    /**
     * Charges the whole total to the first terminal method. Totals are recomputed from the lines
     * captured at call time rather than from uiState, and no cash is recorded as received.
     */
    fun checkoutWithTerminal() {
        val currentCashier = cashier.value ?: return
        val currentLines = cartLines.value
        if (currentLines.isEmpty()) return
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            if (!settings.cardTerminalEnabled) {
                events.tryEmit("Besteron terminal ni vklopljen v nastavitvah.")
                return@launch
            }
            val terminalMethod = uiState.value.paymentMethods.firstOrNull { it.isTerminalMethod() }
            if (terminalMethod == null) {
                events.tryEmit("Za terminal ni nastavljen noben karticni nacin placila.")
                return@launch
            }
            val totals = OrderMath.totals(OrderDraft(currentCashier, currentLines))
            startCardTerminalCheckout(
                amount = totals.total,
                payments = listOf(CheckoutPayment(terminalMethod.id, totals.total.scaleMoney())),
                receivedCashAmount = null,
                currentSettings = settings,
            )
        }
    }

    /**
     * Uses HTTP when a terminal IP address is set or intent mode is off, so intent mode applies
     * only with no IP address. The HTTP path waits in this coroutine for the terminal and
     * finalises on approval. The intent path stores a pending checkout, starts polling and asks
     * the screen to launch the payment app, and completion is left to the response handler or the
     * poller.
     */
    private suspend fun startCardTerminalCheckout(
        amount: BigDecimal,
        payments: List<CheckoutPayment>,
        receivedCashAmount: BigDecimal?,
        currentSettings: BusinessSettings,
    ) {
        // The electronic device id is sent as the sale id. A null or blank value falls back to
        // MPOS.
        val paymentDeviceId = currentSettings.electronicDeviceId
            ?.takeIf { it.isNotBlank() }
            ?: "MPOS"
        // A negative amount is sent to the terminal as a refund of its absolute value.
        val isRefund = amount.compareTo(BigDecimal.ZERO) < 0
        val absoluteAmount = amount.abs().scaleMoney()
        // The intent-based payment app is used only when no terminal IP address is configured.
        if (!currentSettings.cardTerminalIpAddress.isNullOrBlank() || !currentSettings.cardTerminalUseIntent) {
            val result = if (isRefund) {
                appContainer.cardTerminalClient.authorizeRefundViaHttp(
                    amount = absoluteAmount,
                    saleId = paymentDeviceId,
                    terminalIpAddress = currentSettings.cardTerminalIpAddress,
                    terminalPort = currentSettings.cardTerminalPort,
                    username = currentSettings.cardTerminalUsername,
                    password = currentSettings.cardTerminalPassword,
                    poiId = currentSettings.cardTerminalPoiId,
                )
            } else {
                appContainer.cardTerminalClient.authorizePaymentViaHttp(
                    amount = absoluteAmount,
                    saleId = paymentDeviceId,
                    terminalIpAddress = currentSettings.cardTerminalIpAddress,
                    terminalPort = currentSettings.cardTerminalPort,
                    username = currentSettings.cardTerminalUsername,
                    password = currentSettings.cardTerminalPassword,
                    poiId = currentSettings.cardTerminalPoiId,
                )
            }
            // The bring-to-front event and the terminal's message are sent whether or not the
            // payment was approved. A declined result stops here and leaves the cart untouched.
            _cardTerminalBringToFrontEvents.emit(Unit)
            events.tryEmit(result.message)
            if (!result.success) {
                return
            }
            finalizeCheckout(
                payments = payments,
                receivedCashAmount = receivedCashAmount,
                currentSettings = currentSettings,
            )
            return
        }

        // Building the request can throw. In that case the message, or a fallback, is shown and no
        // pending state or poller is created.
        val request = runCatching {
            if (isRefund) {
                appContainer.cardTerminalClient.prepareRefundRequest(absoluteAmount, paymentDeviceId, currentSettings.cardTerminalPoiId)
            } else {
                appContainer.cardTerminalClient.preparePaymentRequest(absoluteAmount, paymentDeviceId, currentSettings.cardTerminalPoiId)
            }
        }.getOrElse { error ->
            events.tryEmit(error.message ?: "Karticnega zahtevka ni bilo mogoce pripraviti.")
            return
        }
        val pending = PendingCardCheckout(
            payments = payments,
            receivedCashAmount = receivedCashAmount,
            request = request,
        )
        // Set before polling starts and before the launch event, so the poller's serviceId check
        // and the response handler both find it.
        pendingCardCheckout = pending
        startCardTerminalStatusPolling(pending, currentSettings)
        _cardTerminalIntentEvents.emit(
            CardTerminalIntentRequest(
                packageName = currentSettings.cardTerminalAppPackage,
                request = request,
            )
        )
    }

    /**
     * Takes the pending checkout and cancels polling before parsing, so a later poll cannot
     * finalise the same order. A response with nothing pending is ignored. Settings are re-read
     * for finalising.
     */
    fun handleCardTerminalIntentResponse(responseJson: String) {
        val pending = pendingCardCheckout ?: return
        pendingCardCheckout = null
        pendingCardTerminalPollingJob?.cancel()
        pendingCardTerminalPollingJob = null
        viewModelScope.launch {
            val result = appContainer.cardTerminalClient.parseIntentResponse(responseJson, pending.request.paymentType)
            if (!result.success) {
                events.tryEmit(result.message)
                return@launch
            }
            events.tryEmit(result.message)
            val settings = appContainer.repository.getBusinessSettings()
            finalizeCheckout(
                payments = pending.payments,
                receivedCashAmount = pending.receivedCashAmount,
                currentSettings = settings,
            )
        }
    }

    /**
     * Only informs the user. The pending checkout and the poller stay active, so polling can still
     * settle the transaction.
     */
    fun handleCardTerminalActivityClosedWithoutResponse() {
        if (pendingCardCheckout != null) {
            events.tryEmit("Placilna aplikacija se je zaprla brez neposrednega NEXO odgovora. Preverjam status transakcije.")
        }
    }

    /**
     * Drops the pending checkout and stops polling, so no order is finalised for this request.
     */
    fun handleCardTerminalLaunchFailed(message: String) {
        pendingCardCheckout = null
        pendingCardTerminalPollingJob?.cancel()
        pendingCardTerminalPollingJob = null
        events.tryEmit(message)
    }

    /**
     * Waits 1.5 s, then queries the terminal over HTTP about once a second for up to 120 counted
     * attempts, roughly two minutes. Progress text is shown only when it changes. NOT_FOUND ends
     * the checkout without finalising once five attempts have passed, as FAILURE does. SUCCESS
     * clears the pending state before finalising with the settings captured at start.
     */
    private fun startCardTerminalStatusPolling(
        pending: PendingCardCheckout,
        currentSettings: BusinessSettings,
    ) {
        // Cancels any earlier poller, so at most one runs.
        pendingCardTerminalPollingJob?.cancel()
        pendingCardTerminalPollingJob = viewModelScope.launch {
            delay(1500)
            var lastProgressMessage: String? = null
            var pollAttempt = 0
            while (pollAttempt < 120) {
                // Stop once the pending checkout was handled elsewhere or replaced by another request.
                if (pendingCardCheckout?.request?.serviceId != pending.request.serviceId) {
                    return@launch
                }
                val status = appContainer.cardTerminalClient.queryTransactionStatusViaHttp(
                    request = pending.request,
                    terminalIpAddress = currentSettings.cardTerminalIpAddress,
                    terminalPort = currentSettings.cardTerminalPort,
                    username = currentSettings.cardTerminalUsername,
                    password = currentSettings.cardTerminalPassword,
                )
                when (status.state) {
                    TerminalPaymentStatusState.IN_PROGRESS -> {
                        // The terminal's display text is preferred over the generic status
                        // message.
                        val progressMessage = status.merchantDisplayOutput ?: status.message
                        if (progressMessage.isNotBlank() && progressMessage != lastProgressMessage) {
                            lastProgressMessage = progressMessage
                            events.tryEmit(progressMessage)
                        }
                        delay(1000)
                        pollAttempt += 1
                    }
                    TerminalPaymentStatusState.NOT_FOUND -> {
                        // The transaction may not be registered yet during the first few polls.
                        if (pollAttempt < 5) {
                            delay(1000)
                            pollAttempt += 1
                            continue
                        }
                        pendingCardCheckout = null
                        pendingCardTerminalPollingJob = null
                        _cardTerminalBringToFrontEvents.tryEmit(Unit)
                        events.tryEmit(status.message)
                        return@launch
                    }
                    TerminalPaymentStatusState.SUCCESS -> {
                        pendingCardCheckout = null
                        pendingCardTerminalPollingJob = null
                        _cardTerminalBringToFrontEvents.tryEmit(Unit)
                        // A message is shown only when the status carries a payment result;
                        // finalisation runs either way.
                        status.paymentResult?.let { events.tryEmit(it.message) }
                        finalizeCheckout(
                            payments = pending.payments,
                            receivedCashAmount = pending.receivedCashAmount,
                            currentSettings = currentSettings,
                        )
                        return@launch
                    }
                    TerminalPaymentStatusState.FAILURE -> {
                        pendingCardCheckout = null
                        pendingCardTerminalPollingJob = null
                        _cardTerminalBringToFrontEvents.tryEmit(Unit)
                        events.tryEmit(status.paymentResult?.message ?: status.message)
                        return@launch
                    }
                }
            }
            // Reached after 120 attempts without a final state. The timeout message appears only
            // if this poller's request is still the pending one.
            if (pendingCardCheckout?.request?.serviceId == pending.request.serviceId) {
                pendingCardCheckout = null
                pendingCardTerminalPollingJob = null
                _cardTerminalBringToFrontEvents.tryEmit(Unit)
                events.tryEmit("Karticna transakcija se ni zakljucila v pricakovanem casu.")
            }
        }
    }

    /**
     * The held order is cleared before printing, so a second tap does nothing. QR content is built
     * when QR receipts are enabled or the fiscal environment is TEST, the same rule
     * finalizeCheckout uses.
     */
    fun printPendingReceipt() {
        val order = pendingReceiptForPrint ?: return
        pendingReceiptForPrint = null
        viewModelScope.launch {
            val currentSettings = appContainer.repository.getBusinessSettings()
            val printerSettings = appContainer.repository.getPrinterSettings()
            val printer = appContainer.receiptPrinter(printerSettings)
            val printerProfile = appContainer.printerProfile(printerSettings)
            val providedQrContent = if (currentSettings.receiptQrEnabled || currentSettings.fursEnvironment == "TEST") {
                buildReceiptQrContent(order)
            } else null
            val result = printer.print(order, printerProfile, currentSettings, qrContent = providedQrContent)
            events.tryEmit(result.message)
        }
    }

    /**
     * Stops before touching the repository in two cases: in PRODUCTION when the cashier's tax
     * number fails validation, or when the business is not VAT-registered but a line uses a VAT
     * rate. The order is then closed under draftWrites, and a null result is reported as an empty
     * draft. Local state is cleared and sync is requested before fiscalisation, so the cart is
     * free while the fiscal call runs.
     */
    private suspend fun finalizeCheckout(
        payments: List<CheckoutPayment>,
        receivedCashAmount: BigDecimal?,
        currentSettings: BusinessSettings,
    ) {
        val currentCashier = cashier.value ?: return
        if (
            currentSettings.fursEnvironment == "PRODUCTION" &&
            !isValidSlovenianTaxNumber(currentCashier.taxIdentificationNumber)
        ) {
            events.tryEmit(
                "Izdaja racuna je ustavljena. Blagajnik nima veljavne davcne stevilke; " +
                    "administrator naj jo uredi v sifrantu blagajnikov.",
            )
            return
        }
        if (!currentSettings.isVatRegistered) {
            val hasVatArticle = cartLines.value.any { TaxTreatmentTypes.isVatRate(it.item.taxRate.taxTreatmentType) }
            if (hasVatArticle) {
                events.tryEmit("Podjetje ni davcni zavezanec, zato racuna ni mogoce zakljuciti z artikli na stopnji 22,00, 9,50 ali 5,00.")
                return
            }
        }
        // Two durations are logged: start to local close, and local close to the end of fiscal
        // submission.
        val processingStartedAtMs = SystemClock.elapsedRealtime()
        val order = draftWrites.withLock { appContainer.repository.checkout(currentCashier, payments, receivedCashAmount) }
        if (order == null) {
            events.tryEmit("Osnutek je prazen.")
            return
        }
        cartLines.value = emptyList()
        selectedCustomer.value = null
        orderExpanded.value = false
        // Sync is requested right after the local close, before the fiscal result is known.
        appContainer.backofficeSyncProcessor.enqueueImmediate()
        val changeAmount = order.changeAmount
        // Change is reported only when the closed order has a positive change amount.
        if (changeAmount != null && changeAmount > BigDecimal.ZERO) {
            events.tryEmit("Vracilo: ${changeAmount.toEuroLabel()}")
        }
        val printerSettings = appContainer.repository.getPrinterSettings()
        val printerProfile = appContainer.printerProfile(printerSettings)
        val uiUnlockedAfterLocalCheckoutMs = SystemClock.elapsedRealtime()
        _isFiscalizing.value = true
        val fiscalResult = try {
            appContainer.fiscalQueueProcessor.submitOrQueue(order)
        } finally {
            _isFiscalizing.value = false
        }
        val fiscalCompletedAtMs = SystemClock.elapsedRealtime()
        Log.i(
            TAG,
            "Racun #${order.billNumber}: lokalni zakljucek ${uiUnlockedAfterLocalCheckoutMs - processingStartedAtMs} ms, FURS ${fiscalCompletedAtMs - uiUnlockedAfterLocalCheckoutMs} ms",
        )
        // On this error the order stays closed locally, but nothing is previewed or printed, and
        // any earlier held receipt is cleared.
        if (fiscalResult.errorCode == UNREGISTERED_BUSINESS_PREMISE_ERROR) {
            pendingReceiptForPrint = null
            events.tryEmit(
                "POSLOVNI PROSTOR ${order.businessPremiseIdSnapshot} NI PRIJAVLJEN pri FURS. " +
                    "Racun #${order.billNumber} ni potrjen in ni natisnjen. " +
                    "Prijavite poslovni prostor v Nastavitve > FURS.",
            )
            return
        }
        events.tryEmit("Racun #${order.billNumber} zakljucen: ${order.totals.total.toEuroLabel()}")
        events.tryEmit(fiscalResult.message)
        // The receipt uses the order returned by fiscalisation, and the preview reads protectiveId
        // and uniqueInvoiceId from it.
        val finalOrder = fiscalResult.order
        val providedQrContent = if (currentSettings.receiptQrEnabled || currentSettings.fursEnvironment == "TEST") {
            buildReceiptQrContent(finalOrder)
        } else null
        // The preview is shown when it is enabled or auto-print is off; the order is then held for
        // printPendingReceipt. Otherwise the receipt prints at once and the printer's message is
        // shown.
        if (currentSettings.receiptPreviewBeforePrintEnabled || !printerSettings.autoPrintEnabled) {
            pendingReceiptForPrint = finalOrder
            val previewText = appContainer.receiptRenderer.render(finalOrder, printerProfile, currentSettings)
            _previewEvents.emit(
                ReceiptPreviewModel(
                    title = "Predogled racuna #${finalOrder.billNumber}",
                    preview = previewText,
                    showPrintAction = true,
                    qrContent = providedQrContent,
                    showFiscalIdentifiers = currentSettings.fursEnvironment == "TEST",
                    zoi = finalOrder.protectiveId ?: finalOrder.protectiveIdCode,
                    eor = finalOrder.uniqueInvoiceId,
                )
            )
        } else {
            val printStartedAtMs = SystemClock.elapsedRealtime()
            pendingReceiptForPrint = null
            val printer = appContainer.receiptPrinter(printerSettings)
            val result = printer.print(finalOrder, printerProfile, currentSettings, qrContent = providedQrContent)
            val printCompletedAtMs = SystemClock.elapsedRealtime()
            Log.i(TAG, "Racun #${order.billNumber}: SUNMI tisk ${printCompletedAtMs - printStartedAtMs} ms")
            events.tryEmit(result.message)
        }
    }

    /**
     * Captures the cashier now but reads lines and customer only once the lock is held, so each
     * write stores the state current at that moment. Rapid changes queue several writes, which may
     * store the same final state more than once. Without a cashier, nothing is stored.
     */
    private fun persistDraft() {
        val currentCashier = cashier.value ?: return
        viewModelScope.launch {
            draftWrites.withLock {
                appContainer.repository.replaceDraft(currentCashier, cartLines.value, selectedCustomer.value?.id)
            }
        }
    }

    /**
     * Joins the price, an optional discount and an optional trimmed note with " | ". For example,
     * price 2.50 with discount 10.00 and note "no ice" gives "Cena 2.5 EUR | Popust 10% | no ice",
     * because trailing zeros are stripped.
     */
    private fun OrderLineDraft.buildDetailLabel(): String {
        val details = buildList {
            add("Cena ${customPrice.stripTrailingZeros().toPlainString()} EUR")
            if (discountPercent > BigDecimal.ZERO) {
                add("Popust ${discountPercent.stripTrailingZeros().toPlainString()}%")
            }
            note?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
        return details.joinToString(" | ")
    }

    /**
     * Ids come from the monotonic nanosecond clock, so during one run a later line gets a later
     * id.
     */
    private fun nextLineId(): Long = System.nanoTime()

    /**
     * Holds what finalizeCheckout needs once the terminal confirms. request.serviceId tells a
     * poller whether its checkout is still the pending one.
     */
    private data class PendingCardCheckout(
        val payments: List<CheckoutPayment>,
        val receivedCashAmount: BigDecimal?,
        val request: TerminalPaymentRequest,
    )

    private data class PosCatalogState(
        val categories: List<PosCategory>,
        val selectedCategoryId: Long?,
        val products: List<PosItem>,
    )

    /**
     * businessSettings is never null here because its flow starts from a value read at
     * construction.
     */
    private data class PosDraftState(
        val cashier: PosUser?,
        val cartLines: List<OrderLineDraft>,
        val paymentMethods: List<PosPaymentMethod>,
        val businessSettings: BusinessSettings,
        val customer: PosCustomer?,
    )
}
