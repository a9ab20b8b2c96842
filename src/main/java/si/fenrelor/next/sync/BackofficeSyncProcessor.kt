/*
 * Sends this register's master data and its closed orders to a remote backoffice, and schedules
 * that work through WorkManager with a network constraint. A run holds a process-wide mutex,
 * checks the stored settings, logs in once and reuses the returned token for every request. It
 * then writes the company, premise, register and catalogue rows before sending each ready order
 * with its lines and payments, and it records each order's outcome in the repository. Every remote
 * row is addressed by a text key built from the digits of the tax number, the premise id, the
 * device id and a local id or bill number, so repeating a run replaces rows instead of adding
 * copies.
 */
package si.fenrelor.next.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import si.fenrelor.next.core.database.PosRepository
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.ClosedOrder

/**
 * The context is used only to reach WorkManager. Settings, catalogue data and orders are read from
 * the repository, and per-order results are written back to it.
 */
class BackofficeSyncProcessor(
    private val context: Context,
    private val repository: PosRepository
) {
    /**
     * These members need no instance, so code that holds only a Context can schedule a sync. The
     * two unique names keep the periodic job and the one-off job apart, so WorkManager
     * deduplicates each separately.
     */
    companion object {
        /**
         * Each name identifies one unique work chain. Renaming either one would leave work already
         * enqueued under the old name running next to the new work.
         */
        private const val PERIODIC_WORK_NAME = "backoffice-sync-periodic"
        private const val IMMEDIATE_WORK_NAME = "backoffice-sync-immediate"
        /**
         * The mutex lives in the companion, so it is shared by every processor instance in the
         * process. Two syncs in the same process therefore never overlap, even when they run on
         * separate instances.
         */
        private val syncMutex = Mutex()

        /**
         * Call this once, for example at startup. The KEEP policy makes repeated calls harmless,
         * and a running schedule keeps its timing.
         */
        fun schedulePeriodic(context: Context) {
            // 15 minutes is also the shortest repeat interval that WorkManager allows for periodic
            // work.
            val request = PeriodicWorkRequestBuilder<BackofficeSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .build()

            // KEEP means that if periodic work with this name already exists, this new request is
            // dropped and the existing schedule stays as it is.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /**
         * Triggers a sync as soon as a network is available, for example right after an order
         * closes.
         */
        fun enqueueImmediate(context: Context) {
            val request = OneTimeWorkRequestBuilder<BackofficeSyncWorker>()
                .setConstraints(networkConstraints())
                .build()

            // REPLACE cancels any pending or running one-off sync with the same name and enqueues
            // this request. A burst of calls therefore leaves a single job, which starts from the
            // latest request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        /**
         * Both request types share this rule: the work waits until the device reports a connected
         * network. It does not require an unmetered one.
         */
        private fun networkConstraints(): Constraints {
            return Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        }
    }

    /**
     * The background entry point. It sends at most 25 orders per run, and later runs pick up the
     * rest. Only the success count is returned, and a failed settings check or login is thrown to
     * the caller.
     */
    suspend fun processPendingOrders(limit: Int = 25): Int {
        return synchronizePendingOrders(limit).syncedCount
    }

    /**
     * Used when a caller needs the full outcome. The default limit of 500 lets one call drain a
     * larger backlog than a periodic run does.
     */
    suspend fun testAndSyncPendingOrders(limit: Int = 500): BackofficeSyncResult {
        return synchronizePendingOrders(limit)
    }

    /**
     * Both public entry points end up here. The settings checks run before any network call, and
     * the structure sync runs before any order is sent. An exception thrown from the checks, the
     * login or the structure sync leaves the method, and no order is marked.
     */
    private suspend fun synchronizePendingOrders(limit: Int): BackofficeSyncResult {
        // withLock releases the mutex whether the block returns or throws, so a failed check does
        // not block later runs.
        return syncMutex.withLock {
            val settings = repository.getBusinessSettings()
            // A missing URL, email or password becomes an empty string, which the checks below
            // then reject or pass on as it is.
            val baseUrl = settings.backofficeBaseUrl?.trim() ?: ""
            val email = settings.backofficeEmail?.trim() ?: ""
            val password = settings.backofficePassword?.trim() ?: ""

            // check throws IllegalStateException with the given message. The match is exact and
            // case-sensitive, so any other value, including a differently cased one, stops the run
            // here.
            check(settings.fursEnvironment == "PRODUCTION") {
                "Sinhronizacija je na voljo samo v produkcijskem okolju."
            }
            check(settings.backofficeSyncEnabled) {
                "Sinhronizacija s pisarno je izklopljena."
            }
            check(BackofficeDefaults.isSecureUrl(baseUrl)) {
                "Naslov pisarne mora uporabljati HTTPS."
            }
            // This check runs before the blank check, so an empty email reaches
            // isSharedAdminAccount first.
            check(!BackofficeDefaults.isSharedAdminAccount(email)) {
                "Uporabi namenski račun naprave, ne skrbniškega računa."
            }
            // The password is only tested for being non-blank here. Whether it is correct is only
            // found out by the login call below.
            check(email.isNotBlank() && password.isNotBlank()) {
                "Naprava ni aktivirana ali manjkajo prijavni podatki."
            }

            // A new client is built on every run, so a changed URL or changed credentials take
            // effect at the next sync.
            val client = DirectusSyncClient(baseUrl, email, password)
            // The token from this single login is passed to every later request in the run. No
            // fresh login is made mid-run.
            val token = client.login()
            // The company, premise, register and catalogue rows are written before any order, so
            // the receipts can refer to keys that already exist.
            syncStructure(client, token, settings)

            // The limit caps how many orders this run handles. Orders left over stay ready and are
            // taken by a later run.
            val orders = repository.getOrdersReadyForBackofficeSync(limit)
            // These counters and the first error message feed the result. They are local to one
            // run, and the mutex keeps a second run from touching them.
            var successCount = 0
            var failedCount = 0
            var firstError: String? = null

            // Orders are sent one at a time. runCatching turns a failure into a per-order record,
            // so one bad order does not stop the others.
            orders.forEach { order ->
                runCatching {
                    syncSingle(client, token, settings, order)
                }.onSuccess {
                    // An order is marked as synced only after its receipt, all its lines and all
                    // its payments were written without an exception.
                    repository.markBackofficeSyncSuccess(order.id)
                    successCount += 1
                }.onFailure { error ->
                    repository.markBackofficeSyncFailure(order.id, error.message)
                    failedCount += 1
                    // Only the first non-null message is kept. If the first failure carries no
                    // message, a later failure's message fills the slot.
                    if (firstError == null) firstError = error.message
                }
            }

            // queuedCount is queried after all orders were marked, so it reflects what the
            // repository still reports as ready once this run is done.
            BackofficeSyncResult(
                syncedCount = successCount,
                failedCount = failedCount,
                queuedCount = repository.countOrdersReadyForBackofficeSync(),
                firstError = firstError
            )
        }
    }

    /**
     * Instance shortcut for the companion method, using the context this processor was built with.
     */
    fun enqueueImmediate() {
        enqueueImmediate(context)
    }

    /**
     * Mirrors this device's setup to the backoffice. The four hierarchy rows are updated in place
     * by key. Each catalogue collection is then cleared for this register key and rebuilt from the
     * local lists, so rows removed locally also disappear remotely. It needs a valid token and is
     * called once per run, before the orders are sent.
     */
    private suspend fun syncStructure(
        client: DirectusSyncClient,
        token: String,
        settings: BusinessSettings
    ) {
        val companyKey = companyKey(settings)
        val premiseKey = premiseKey(settings)
        val registerKey = registerKey(settings)
        // One timestamp is taken for the whole structure pass, so every row written in this call
        // carries the same sync time.
        val syncedAt = isoInstant(Instant.now())

        // The order company, premise, register, settings follows the key hierarchy: each later
        // payload repeats the keys of the rows above it.
        client.upsertItemByField(
            collection = "mpos_companies",
            field = "company_key",
            value = companyKey,
            payload = buildCompanyPayload(settings, companyKey, syncedAt),
            token = token
        )
        client.upsertItemByField(
            collection = "mpos_premises",
            field = "premise_key",
            value = premiseKey,
            payload = buildPremisePayload(settings, companyKey, premiseKey, syncedAt),
            token = token
        )
        client.upsertItemByField(
            collection = "mpos_registers",
            field = "register_key",
            value = registerKey,
            payload = buildRegisterPayload(settings, companyKey, premiseKey, registerKey, syncedAt),
            token = token
        )
        client.upsertItemByField(
            collection = "mpos_register_settings",
            field = "register_key",
            value = registerKey,
            payload = buildRegisterSettingsPayload(settings, companyKey, premiseKey, registerKey, syncedAt),
            token = token
        )

        // Each Flow is read once with first(), which gives a snapshot of the current local data.
        // The sync does not keep observing the Flow.
        val users = repository.observeAllUsers().first()
        val categories = repository.observeCategories().first()
        val taxRates = repository.observeTaxRates().first()
        val paymentMethods = repository.observeAllPaymentMethods().first()
        val items = repository.observeAllItems().first()
        // Lets each item payload carry its category's name without a remote lookup.
        val categoriesById = categories.associateBy { it.id }

        // Deleting by register key before creating removes only this register's rows. Other
        // registers that share the collection keep theirs. Between the delete and the last create,
        // the remote list is incomplete.
        client.deleteItemsByField("mpos_users", "register_key", registerKey, token)
        users.forEach { user ->
            client.createItem(
                collection = "mpos_users",
                payload = buildUserPayload(
                    user = user,
                    companyLabel = companyLabel(settings),
                    premiseLabel = premiseLabel(settings),
                    registerLabel = registerLabel(settings),
                    companyKey = companyKey,
                    premiseKey = premiseKey,
                    registerKey = registerKey,
                    syncedAt = syncedAt
                ),
                token = token
            )
        }

        // Same delete-then-create pattern as for users, scoped to this register key.
        client.deleteItemsByField("mpos_categories", "register_key", registerKey, token)
        categories.forEach { category ->
            client.createItem(
                collection = "mpos_categories",
                payload = buildCategoryPayload(
                    category = category,
                    companyLabel = companyLabel(settings),
                    premiseLabel = premiseLabel(settings),
                    registerLabel = registerLabel(settings),
                    companyKey = companyKey,
                    premiseKey = premiseKey,
                    registerKey = registerKey,
                    syncedAt = syncedAt
                ),
                token = token
            )
        }

        // Tax rates are rebuilt the same way. Their remote keys carry the local id, so the same
        // rate keeps the same key across runs.
        client.deleteItemsByField("mpos_tax_rates", "register_key", registerKey, token)
        taxRates.forEach { taxRate ->
            client.createItem(
                collection = "mpos_tax_rates",
                payload = buildTaxRatePayload(
                    taxRate = taxRate,
                    companyLabel = companyLabel(settings),
                    premiseLabel = premiseLabel(settings),
                    registerLabel = registerLabel(settings),
                    companyKey = companyKey,
                    premiseKey = premiseKey,
                    registerKey = registerKey,
                    syncedAt = syncedAt
                ),
                token = token
            )
        }

        // Payment methods are rebuilt the same way. Inactive methods are sent too, with is_active
        // set to false.
        client.deleteItemsByField("mpos_payment_methods", "register_key", registerKey, token)
        paymentMethods.forEach { paymentMethod ->
            client.createItem(
                collection = "mpos_payment_methods",
                payload = buildPaymentMethodPayload(
                    paymentMethod = paymentMethod,
                    companyLabel = companyLabel(settings),
                    premiseLabel = premiseLabel(settings),
                    registerLabel = registerLabel(settings),
                    companyKey = companyKey,
                    premiseKey = premiseKey,
                    registerKey = registerKey,
                    syncedAt = syncedAt
                ),
                token = token
            )
        }

        // Items go last so that the category snapshot above has already been looked up. An item
        // whose category is not in that snapshot gets an empty category name.
        client.deleteItemsByField("mpos_items", "register_key", registerKey, token)
        items.forEach { item ->
            client.createItem(
                collection = "mpos_items",
                payload = buildItemPayload(
                    item = item,
                    categoryName = categoriesById[item.categoryId]?.name.orEmpty(),
                    companyLabel = companyLabel(settings),
                    premiseLabel = premiseLabel(settings),
                    registerLabel = registerLabel(settings),
                    companyKey = companyKey,
                    premiseKey = premiseKey,
                    registerKey = registerKey,
                    syncedAt = syncedAt
                ),
                token = token
            )
        }
    }

    /**
     * Sends one closed order as a receipt row plus its line rows and payment rows. The keys are
     * derived from the values recorded when the order was sold, not from the current settings. Any
     * exception propagates to the caller's runCatching, which marks the order as failed.
     */
    private suspend fun syncSingle(
        client: DirectusSyncClient,
        token: String,
        settings: BusinessSettings,
        order: ClosedOrder
    ) {
        val sellerSnapshot = order.sellerSnapshot
        // The seller snapshot and the premise and device snapshots override the current settings.
        // A receipt therefore stays under the register it was issued on. For example, with the
        // current premise P2 and a snapshot of P1, the key still uses P1. A blank premise or
        // device snapshot falls back to the current setting.
        val orderSettings = settings.copy(
            companyName = sellerSnapshot?.companyName ?: settings.companyName,
            companyTaxNumber = sellerSnapshot?.companyTaxNumber ?: settings.companyTaxNumber,
            businessPremiseId = order.businessPremiseIdSnapshot.ifBlank { settings.businessPremiseId },
            electronicDeviceId = order.electronicDeviceIdSnapshot.ifBlank { settings.electronicDeviceId }
        )
        val companyKey = companyKey(orderSettings)
        val premiseKey = premiseKey(orderSettings)
        val registerKey = registerKey(orderSettings)
        // The receipt key is the register key plus the bill number. For example, tax number
        // 12345678, premise PP1, device BL1 and bill 42 give 12345678-PP1-BL1-42.
        val receiptKey = receiptKey(orderSettings, order.billNumber)
        val syncedAt = isoInstant(Instant.now())

        // An upsert by receipt key means that a retry after a partial failure updates the same
        // receipt instead of creating a second one.
        client.upsertItemByField(
            collection = "mpos_receipts",
            field = "receipt_key",
            value = receiptKey,
            payload = buildReceiptPayload(
                settings = orderSettings,
                order = order,
                companyKey = companyKey,
                premiseKey = premiseKey,
                registerKey = registerKey,
                receiptKey = receiptKey,
                syncedAt = syncedAt
            ),
            token = token
        )

        // Lines are recreated after deleting by receipt key, so sending the same order again does
        // not duplicate its lines.
        client.deleteItemsByField("mpos_receipt_lines", "receipt_key", receiptKey, token)
        // The index becomes a 1-based sort order and the line key suffix, so the local line order
        // is kept.
        order.lines.forEachIndexed { index, line ->
            client.createItem(
                collection = "mpos_receipt_lines",
                payload = buildLinePayload(line, companyKey, premiseKey, registerKey, receiptKey, index),
                token = token
            )
        }

        // Orders without split payments are sent as one payment of the order total in the order's
        // method. buildReceiptPayload applies the same fallback, so the payment summary matches
        // these rows.
        val payments = if (order.payments.isEmpty()) {
            listOf(OrderPayment(order.paymentMethod, order.totals.total))
        } else {
            order.payments
        }

        // Payments use the same delete-then-create step as lines, which keeps retries from adding
        // copies.
        client.deleteItemsByField("mpos_receipt_payments", "receipt_key", receiptKey, token)
        payments.forEachIndexed { index, payment ->
            client.createItem(
                collection = "mpos_receipt_payments",
                payload = buildPaymentPayload(payment, companyKey, premiseKey, registerKey, receiptKey, index),
                token = token
            )
        }
    }

    /**
     * Company tax numbers keep only their digits. For example, "SI 1234-5678" is sent as 12345678.
     * Nullable text fields are sent as empty strings.
     */
    private fun buildCompanyPayload(
        settings: BusinessSettings,
        companyKey: String,
        syncedAt: String
    ): JSONObject {
        // org.json removes a key when it is given a null value, so orEmpty() keeps every field
        // present in the payload.
        return JSONObject()
            .put("company_key", companyKey)
            .put("company_label", companyLabel(settings))
            .put("company_tax_number", settings.companyTaxNumber.filter { it.isDigit() })
            .put("company_name", settings.companyName)
            .put("company_address", settings.companyAddress.orEmpty())
            .put("company_city", settings.companyCity.orEmpty())
            .put("company_postal_code", settings.companyPostalCode.orEmpty())
            .put("pe1", settings.pe1.orEmpty())
            .put("pe2", settings.pe2.orEmpty())
            .put("is_vat_registered", settings.isVatRegistered)
            .put("last_sync_at", syncedAt)
    }

    /**
     * Carries the company key and the premise's address and building data, so the premise row can
     * be read on its own.
     */
    private fun buildPremisePayload(
        settings: BusinessSettings,
        companyKey: String,
        premiseKey: String,
        syncedAt: String
    ): JSONObject {
        // The street field joins the non-null street and house number with a space and trims the
        // result. Main and 5 give "Main 5", and a null street gives "5".
        return JSONObject()
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel(settings))
            .put("company_key", companyKey)
            .put("company_tax_number", settings.companyTaxNumber.filter { it.isDigit() })
            .put("company_name", settings.companyName)
            .put("business_premise_id", settings.businessPremiseId)
            .put("premise_type", settings.premiseType)
            .put("premise_street", listOfNotNull(settings.premiseStreet, settings.premiseHouseNumber).joinToString(" ").trim())
            .put("premise_city", settings.premiseCity.orEmpty())
            .put("premise_postal_code", settings.premisePostalCode.orEmpty())
            .put("cadastral_municipality", settings.cadastralMunicipality.orEmpty())
            .put("building_number", settings.buildingNumber.orEmpty())
            .put("building_part_number", settings.buildingPartNumber.orEmpty())
            .put("premise_valid_from", settings.premiseValidFrom.orEmpty())
            .put("premise_closed_at", settings.premiseClosedAt.orEmpty())
            .put("last_sync_at", syncedAt)
    }

    /**
     * Links the register to its premise and company by key, and repeats the raw premise and device
     * ids next to the key.
     */
    private fun buildRegisterPayload(
        settings: BusinessSettings,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        return JSONObject()
            .put("register_key", registerKey)
            .put("premise_key", premiseKey)
            .put("company_key", companyKey)
            .put("company_tax_number", settings.companyTaxNumber.filter { it.isDigit() })
            .put("company_name", settings.companyName)
            .put("business_premise_id", settings.businessPremiseId)
            .put("electronic_device_id", settings.electronicDeviceId)
            .put("register_label", registerLabel(settings))
            .put("last_sync_at", syncedAt)
    }

    /**
     * Copies the register's configuration to the backoffice.
     */
    private fun buildRegisterSettingsPayload(
        settings: BusinessSettings,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // The PIN is sent only as a flag that is true when a hash is stored. The hash itself is
        // not part of the payload.
        return JSONObject()
            .put("register_key", registerKey)
            .put("register_label", registerLabel(settings))
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel(settings))
            .put("company_key", companyKey)
            .put("company_label", companyLabel(settings))
            .put("company_name", settings.companyName)
            .put("business_premise_id", settings.businessPremiseId)
            .put("electronic_device_id", settings.electronicDeviceId)
            .put("invoice_numbering_mode", settings.invoiceNumberingMode)
            .put("invoice_counter_start", settings.invoiceCounterStart)
            .put("furs_environment", settings.fursEnvironment)
            .put("tls_mode", settings.tlsMode)
            .put("receipt_preview_before_print_enabled", settings.receiptPreviewBeforePrintEnabled)
            .put("receipt_qr_enabled", settings.receiptQrEnabled)
            .put("storno_enabled", settings.stornoEnabled)
            .put("auto_fiscal_retry_enabled", settings.autoFiscalRetryEnabled)
            .put("product_grid_columns", settings.productGridColumns)
            .put("product_grid_rows", settings.productGridRows)
            .put("app_access_pin_enabled", settings.appAccessPinHash.isNotBlank())
            .put("card_terminal_enabled", settings.cardTerminalEnabled)
            .put("card_terminal_use_intent", settings.cardTerminalUseIntent)
            .put("card_terminal_app_package", settings.cardTerminalAppPackage.orEmpty())
            .put("card_terminal_ip_address", settings.cardTerminalIpAddress.orEmpty())
            .put("card_terminal_port", settings.cardTerminalPort)
            .put("card_terminal_poi_id", settings.cardTerminalPoiId.orEmpty())
            .put("synced_at", syncedAt)
    }

    /**
     * Builds the receipt row. Amounts are scaled to two decimals and sent as plain strings, and
     * timestamps are sent in ISO form. The same fields are also kept as a JSON string in
     * raw_payload, where the customer snapshot is added when the order has one. The settings
     * passed in are already overlaid with the order's snapshots.
     */
    private fun buildReceiptPayload(
        settings: BusinessSettings,
        order: ClosedOrder,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        receiptKey: String,
        syncedAt: String
    ): JSONObject {
        // Keep this fallback in step with the one in syncSingle, otherwise the summary and the
        // payment rows would disagree.
        val payments = if (order.payments.isEmpty()) listOf(OrderPayment(order.paymentMethod, order.totals.total)) else order.payments
        // Only a storno carries this bill number. For a storno it rebuilds the key of the original
        // receipt, and otherwise the result is null and is sent as an empty string.
        val stornoOfReceiptKey = order.stornoOfBillNumber?.let {
            // The original's premise and device snapshots are used when they are present. A null
            // snapshot falls back to the settings passed in. For a storno of bill 40 on PP1 and
            // BL1, the key ends in -PP1-BL1-40.
            val stornoSettings = settings.copy(
                companyTaxNumber = order.sellerSnapshot?.companyTaxNumber ?: settings.companyTaxNumber,
                businessPremiseId = order.stornoOfBusinessPremiseIdSnapshot ?: settings.businessPremiseId,
                electronicDeviceId = order.stornoOfElectronicDeviceIdSnapshot ?: settings.electronicDeviceId
            )
            receiptKey(stornoSettings, it)
        }

        // device_key repeats the register key. payment_summary joins each method name and scaled
        // amount with " + ", for example "Cash 10.00 + Card 5.50".
        val payload = JSONObject()
            .put("receipt_key", receiptKey)
            .put("receipt_label", receiptLabel(settings, order.billNumber))
            .put("company_key", companyKey)
            .put("company_label", companyLabel(settings))
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel(settings))
            .put("register_key", registerKey)
            .put("register_label", registerLabel(settings))
            .put("device_key", registerKey)
            .put("business_premise_id", settings.businessPremiseId)
            .put("electronic_device_id", settings.electronicDeviceId)
            .put("company_name", settings.companyName)
            .put("local_order_id", order.id.toInt())
            .put("bill_number", order.billNumber)
            .put("cashier_name", order.cashierNameSnapshot)
            .put("cashier_code", order.cashierCodeSnapshot.orEmpty())
            .put("fiscal_status", order.fiscalStatus)
            .put("fiscal_error", order.fiscalError.orEmpty())
            .put("unique_invoice_id", order.uniqueInvoiceId.orEmpty())
            .put("protective_id", order.protectiveId.orEmpty())
            .put("protective_id_code", order.protectiveIdCode.orEmpty())
            .put("is_storno", order.isStorno)
            .put("storno_of_receipt_key", stornoOfReceiptKey.orEmpty())
            .put("payment_summary", payments.joinToString(" + ") { "${it.method.name} ${it.amount.scaleMoney().toPlainString()}" })
            .put("subtotal", order.totals.subtotal.scaleMoney().toPlainString())
            .put("discount_amount", order.totals.discountAmount.scaleMoney().toPlainString())
            .put("tax_amount", order.totals.taxAmount.scaleMoney().toPlainString())
            .put("total_amount", order.totals.total.scaleMoney().toPlainString())
            .put("received_cash_amount", order.receivedCashAmount?.scaleMoney()?.toPlainString().orEmpty())
            .put("change_amount", order.changeAmount?.scaleMoney()?.toPlainString().orEmpty())
            .put("closed_at", isoInstant(order.closedAt))
            .put("synced_at", syncedAt)

        // The raw payload is a copy of the receipt fields, extended with the customer snapshot.
        val rawPayload = JSONObject(payload.toString())
        // Without a customer snapshot, the raw payload is an unchanged copy of the receipt fields.
        order.customerSnapshot?.let {
            rawPayload.put(
                "customer_snapshot",
                JSONObject()
                    .put("name", it.name)
                    .put("short_name", it.shortName.orEmpty())
                    .put("address", it.address.orEmpty())
                    .put("postal_code", it.postalCode.orEmpty())
                    .put("city", it.city.orEmpty())
                    .put("tax_number", it.taxNumber.orEmpty())
                    .put("vat_id", it.vatId.orEmpty())
            )
        }
        // The raw copy was taken before this put, so it does not contain itself. It is stored as a
        // JSON string, not as a nested object.
        payload.put("raw_payload", rawPayload.toString())
        return payload
    }

    /**
     * Builds one receipt line. Its key, receipt key plus sort order, stays the same as long as the
     * line order stays the same.
     */
    private fun buildLinePayload(
        line: OrderLineDraft,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        receiptKey: String,
        index: Int
    ): JSONObject {
        // The index is 0-based, so the third line gets sort order 3 and the key receiptKey:3.
        val sortOrder = index + 1
        // Prices, the discount percent and the tax percent are scaled to two decimals. For
        // example, a rate of 22 is sent as 22.00. The line total comes from OrderMath and is then
        // scaled the same way.
        return JSONObject()
            .put("company_key", companyKey)
            .put("premise_key", premiseKey)
            .put("register_key", registerKey)
            .put("receipt_key", receiptKey)
            .put("line_key", "$receiptKey:$sortOrder")
            .put("sort_order", sortOrder)
            .put("item_name", line.item.name)
            .put("item_code", line.item.code.orEmpty())
            .put("barcode", line.item.barcode.orEmpty())
            .put("unit", line.item.unit)
            .put("quantity", line.quantity)
            .put("custom_price", line.customPrice.scaleMoney().toPlainString())
            .put("discount_percent", line.discountPercent.scaleMoney().toPlainString())
            .put("line_total", OrderMath.lineTotal(line, BigDecimal.ZERO).scaleMoney().toPlainString())
            .put("note", line.note.orEmpty())
            .put("tax_rate_name", line.item.taxRate.name)
            .put("tax_rate_percent", line.item.taxRate.ratePercent.scaleMoney().toPlainString())
            .put("tax_treatment_type", line.item.taxRate.taxTreatmentType)
    }

    /**
     * Builds one payment row. The payment key follows the list position, so the first payment gets
     * receiptKey:payment:1.
     */
    private fun buildPaymentPayload(
        payment: OrderPayment,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        receiptKey: String,
        index: Int
    ): JSONObject {
        // The method's code, name and cash flag are copied onto the row, so the payment can be
        // read without joining the payment method table.
        return JSONObject()
            .put("company_key", companyKey)
            .put("premise_key", premiseKey)
            .put("register_key", registerKey)
            .put("receipt_key", receiptKey)
            .put("payment_key", "$receiptKey:payment:${index + 1}")
            .put("payment_code", payment.method.code)
            .put("payment_name", payment.method.name)
            .put("amount", payment.amount.scaleMoney().toPlainString())
            .put("is_cash", payment.method.isCash)
    }

    /**
     * Builds one catalogue item row. Its key is the register key plus the local id, and the
     * company, premise and register labels are repeated on it. A null purchase price or package
     * quantity is sent as an empty string.
     */
    private fun buildItemPayload(
        item: PosItem,
        categoryName: String,
        companyLabel: String,
        premiseLabel: String,
        registerLabel: String,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // The label is the trimmed code and name, for example "C1 - Bread". The tax rate's name,
        // percent and treatment type are copied so the item can be read on its own.
        return JSONObject()
            .put("item_key", itemKey(registerKey, item.id))
            .put("item_label", itemLabel(item))
            .put("company_key", companyKey)
            .put("company_label", companyLabel)
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel)
            .put("register_key", registerKey)
            .put("register_label", registerLabel)
            .put("item_local_id", item.id.toInt())
            .put("category_name", categoryName)
            .put("item_name", item.name)
            .put("item_code", item.code.orEmpty())
            .put("barcode", item.barcode.orEmpty())
            .put("unit", item.unit)
            .put("price", item.price.scaleMoney().toPlainString())
            .put("purchase_price", item.purchasePrice?.scaleMoney()?.toPlainString().orEmpty())
            .put("item_type", item.itemType)
            .put("is_active", item.isActive)
            .put("is_variable_quantity", item.isVariableQuantity)
            .put("is_custom_price", item.isCustomPrice)
            .put("package_quantity", item.packageQuantity?.scaleMoney()?.toPlainString().orEmpty())
            .put("sort_order", item.sortOrder)
            .put("note", item.note.orEmpty())
            .put("color_hex", item.colorHex.orEmpty())
            .put("text_color_hex", item.textColorHex.orEmpty())
            .put("tax_rate_name", item.taxRate.name)
            .put("tax_rate_percent", item.taxRate.ratePercent.scaleMoney().toPlainString())
            .put("tax_treatment_type", item.taxRate.taxTreatmentType)
            .put("synced_at", syncedAt)
    }

    /**
     * Builds one user row under the register key. Its label is the display name, and the admin and
     * item-management flags are sent as booleans.
     */
    private fun buildUserPayload(
        user: PosUser,
        companyLabel: String,
        premiseLabel: String,
        registerLabel: String,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // Nullable contact fields are sent as empty strings so that every key is present in each
        // row.
        return JSONObject()
            .put("user_key", userKey(registerKey, user.id))
            .put("user_label", user.displayName)
            .put("company_key", companyKey)
            .put("company_label", companyLabel)
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel)
            .put("register_key", registerKey)
            .put("register_label", registerLabel)
            .put("user_local_id", user.id.toInt())
            .put("first_name", user.firstName)
            .put("last_name", user.lastName.orEmpty())
            .put("display_name", user.displayName)
            .put("user_code", user.code.orEmpty())
            .put("email", user.email.orEmpty())
            .put("phone_number", user.phoneNumber.orEmpty())
            .put("tax_identification_number", user.taxIdentificationNumber.orEmpty())
            .put("is_active", user.isActive)
            .put("can_manage_items", user.canManageItems)
            .put("is_admin", user.isAdmin)
            .put("synced_at", syncedAt)
    }

    /**
     * Builds one category row. The category name is used both as the label and as the name field.
     */
    private fun buildCategoryPayload(
        category: PosCategory,
        companyLabel: String,
        premiseLabel: String,
        registerLabel: String,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // The local id goes into both the key and category_local_id, so the remote row can be
        // matched back to the local category.
        return JSONObject()
            .put("category_key", categoryKey(registerKey, category.id))
            .put("category_label", category.name)
            .put("company_key", companyKey)
            .put("company_label", companyLabel)
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel)
            .put("register_key", registerKey)
            .put("register_label", registerLabel)
            .put("category_local_id", category.id.toInt())
            .put("category_name", category.name)
            .put("category_code", category.code.orEmpty())
            .put("sort_order", category.sortOrder)
            .put("color_hex", category.colorHex.orEmpty())
            .put("synced_at", syncedAt)
    }

    /**
     * Builds one tax rate row. The percentage is sent as a two-decimal string.
     */
    private fun buildTaxRatePayload(
        taxRate: PosTaxRate,
        companyLabel: String,
        premiseLabel: String,
        registerLabel: String,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // The tax rate name serves as both the label and the tax_rate_name field.
        return JSONObject()
            .put("tax_rate_key", taxRateKey(registerKey, taxRate.id))
            .put("tax_rate_label", taxRate.name)
            .put("company_key", companyKey)
            .put("company_label", companyLabel)
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel)
            .put("register_key", registerKey)
            .put("register_label", registerLabel)
            .put("tax_rate_local_id", taxRate.id.toInt())
            .put("tax_rate_name", taxRate.name)
            .put("rate_percent", taxRate.ratePercent.scaleMoney().toPlainString())
            .put("tax_treatment_type", taxRate.taxTreatmentType)
            .put("synced_at", syncedAt)
    }

    /**
     * Builds one payment method row, including inactive methods, with their code, sort order and
     * cash flag.
     */
    private fun buildPaymentMethodPayload(
        paymentMethod: PosPaymentMethod,
        companyLabel: String,
        premiseLabel: String,
        registerLabel: String,
        companyKey: String,
        premiseKey: String,
        registerKey: String,
        syncedAt: String
    ): JSONObject {
        // The label is the bare method name. The key is scoped by register and local id.
        return JSONObject()
            .put("payment_method_key", paymentMethodKey(registerKey, paymentMethod.id))
            .put("payment_method_label", paymentMethod.name)
            .put("company_key", companyKey)
            .put("company_label", companyLabel)
            .put("premise_key", premiseKey)
            .put("premise_label", premiseLabel)
            .put("register_key", registerKey)
            .put("register_label", registerLabel)
            .put("payment_method_local_id", paymentMethod.id.toInt())
            .put("payment_method_name", paymentMethod.name)
            .put("payment_method_code", paymentMethod.code)
            .put("sort_order", paymentMethod.sortOrder)
            .put("is_active", paymentMethod.isActive)
            .put("is_cash", paymentMethod.isCash)
            .put("synced_at", syncedAt)
    }

    // Falls back to premise and device ids when the tax number has no digits.
    private fun companyKey(settings: BusinessSettings): String =
            settings.companyTaxNumber.filter(Char::isDigit).takeIf { it.isNotBlank() }
                    ?: "NO-TAX-${settings.businessPremiseId.trim()}-${settings.electronicDeviceId.trim()}"

    /**
     * Each level prefixes the one above it with a dash. Tax 12345678 and premise PP1 give
     * 12345678-PP1. Without tax digits, the premise and device ids appear twice:
     * NO-TAX-PP1-BL1-PP1.
     */
    private fun premiseKey(settings: BusinessSettings): String =
            listOf(companyKey(settings), settings.businessPremiseId.trim()).joinToString("-")

    /**
     * Adds the trimmed device id, so PP1 and BL1 give 12345678-PP1-BL1. Every row of this register
     * is scoped by this value.
     */
    private fun registerKey(settings: BusinessSettings): String =
            listOf(premiseKey(settings), settings.electronicDeviceId.trim()).joinToString("-")

    /**
     * Adds the bill number. It relies on bill numbers being unique within one register key.
     */
    private fun receiptKey(settings: BusinessSettings, billNumber: Int): String =
            listOf(registerKey(settings), billNumber.toString()).joinToString("-")

    /**
     * Catalogue keys join the register key, a type word and the local id with colons. The same
     * local id on two registers therefore never collides, for example ...-BL1:item:7.
     */
    private fun itemKey(registerKey: String, itemId: Long): String =
            "$registerKey:item:$itemId"

    private fun userKey(registerKey: String, userId: Long): String =
            "$registerKey:user:$userId"

    private fun categoryKey(registerKey: String, categoryId: Long): String =
            "$registerKey:category:$categoryId"

    private fun taxRateKey(registerKey: String, taxRateId: Long): String =
            "$registerKey:tax-rate:$taxRateId"

    private fun paymentMethodKey(registerKey: String, paymentMethodId: Long): String =
            "$registerKey:payment-method:$paymentMethodId"

    /**
     * Gives the trimmed company name followed by the digits of the tax number in parentheses, for
     * example "Shop (12345678)". When the tax number has no digits, only the name is used.
     */
    private fun companyLabel(settings: BusinessSettings): String =
            buildString {
                append(settings.companyName.trim())
                val taxNumber = settings.companyTaxNumber.filter(Char::isDigit)
                if (taxNumber.isNotBlank()) append(" ($taxNumber)")
            }

    /**
     * Blank parts are skipped, so a missing city gives "Shop / PP1" and all parts present give
     * "Shop / PP1 / Town".
     */
    private fun premiseLabel(settings: BusinessSettings): String =
            listOfNotNull(
                    settings.companyName.trim().takeIf(String::isNotBlank),
                    settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                    settings.premiseCity?.trim()?.takeIf(String::isNotBlank)
            ).joinToString(" / ")

    /**
     * Same pattern as the premise label, with the device id in place of the city.
     */
    private fun registerLabel(settings: BusinessSettings): String =
            listOfNotNull(
                    settings.companyName.trim().takeIf(String::isNotBlank),
                    settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                    settings.electronicDeviceId.trim().takeIf(String::isNotBlank)
            ).joinToString(" / ")

    /**
     * The "#42" part is always present, so the label is never empty even when every setting is
     * blank.
     */
    private fun receiptLabel(settings: BusinessSettings, billNumber: Int): String =
            listOfNotNull(
                    settings.companyName.trim().takeIf(String::isNotBlank),
                    settings.businessPremiseId.trim().takeIf(String::isNotBlank),
                    settings.electronicDeviceId.trim().takeIf(String::isNotBlank),
                    "#$billNumber"
            ).joinToString(" / ")

    /**
     * Gives "code - name" when both are set and only the name when there is no code. If both are
     * blank, it falls back to the untrimmed name.
     */
    private fun itemLabel(item: PosItem): String =
            listOfNotNull(
                    item.code?.trim()?.takeIf(String::isNotBlank),
                    item.name.trim().takeIf(String::isNotBlank)
            ).joinToString(" - ").ifBlank { item.name }

    /**
     * ISO_INSTANT writes the time in UTC with a Z suffix, so the timestamps do not depend on the
     * device's time zone.
     */
    private fun isoInstant(instant: Instant): String =
            DateTimeFormatter.ISO_INSTANT.format(instant)

    /**
     * Every amount is rounded to two decimals half up. 2.345 becomes 2.35 and 2.344 becomes 2.34,
     * and toPlainString then keeps the text free of exponent notation.
     */
    private fun BigDecimal.scaleMoney(): BigDecimal =
            setScale(2, RoundingMode.HALF_UP)
}
