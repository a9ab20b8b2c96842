/*
 * Validates admin form input, persists it through the app container's repository, and reports each
 * outcome as a short text on events, while uiState merges eight repository flows into one
 * AdminUiState. Each save method checks its arguments synchronously and emits a message and
 * returns on the first failed rule; otherwise it launches the repository call in viewModelScope
 * and emits either a success text or the exception's message. Outcomes reach the fragment only
 * through events, and saved data returns to the screen through the observed flows. Top-level
 * helpers cover decimal parsing, mark validation and the defaults used until stored settings
 * exist.
 */
package si.fenrelor.next.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import si.fenrelor.next.AppContainer
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.model.isValidSlovenianTaxNumber

/**
 * Trims, turns commas into dots, and returns null for blank or unparsable text. Examples: " 9,50 "
 * gives 9.50, while "1.234,5" becomes "1.234.5" and gives null.
 */
internal fun String.toBigDecimalOrNullSafe(): BigDecimal? = trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

/**
 * Accepts 1 to 20 ASCII letters or digits after trimming. Example: "POS1" passes, while "POS-1"
 * and a 21-character value fail.
 */
internal fun isValidMark(value: String): Boolean {
    val clean = value.trim()
    return clean.matches(Regex("^[0-9A-Za-z]{1,20}$"))
}

// The first 54 constructor parameters are given explicitly; the remaining ones keep their defaults
internal fun defaultBusinessSettings(): BusinessSettings = BusinessSettings(
    "Demo podjetje d.o.o.",
    "Glavna cesta 1",
    "Ljubljana",
    "1000",
    "",
    null,
    null,
    true,
    "DEMOBP",
    "POS1",
    "STALNI",
    "Glavna cesta",
    "1",
    "Ljubljana",
    "Ljubljana",
    "1000",
    null,
    null,
    null,
    "",
    null,
    null,
    null,
    "B",
    0,
    null,
    null,
    "TEST",
    "TLS_1_2",
    true,
    true,
    true,
    true,
    true,
    3,
    3,
    "fiscal.example",
    6021,
    null,
    null,
    "/",
    false,
    "https://office.example/api",
    null,
    null,
    hashPin("1234"),
    false,
    false,
    null,
    null,
    7500,
    "user",
    "pass",
    null
)

/**
 * Preview mode with no address, port 9100, 32 characters per line and auto print off; used
 * whenever no printer settings are stored.
 */
internal fun defaultPrinterSettings(): PrinterSettings = PrinterSettings("PREVIEW", "Predogled", null, 9100, 32, false)

/**
 * Lowercase hex of the SHA-256 digest of the PIN's UTF-8 bytes, 64 characters long; used once in
 * the default settings above.
 */
private fun hashPin(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Apart from the events flow it keeps no mutable fields; every method works from its arguments or
 * from what the repository returns.
 */
class AdminViewModel(
    private val appContainer: AppContainer,
) : ViewModel() {

    /**
     * Intermediate holder needed because the typed combine overloads take at most five flows:
     * users and customers fill it first, with empty placeholder lists, and the next combine copies
     * in categories, tax rates and payment methods.
     */
    private data class AdminReferenceData(
        val users: List<PosUser>,
        val customers: List<PosCustomer>,
        val categories: List<PosCategory>,
        val taxRates: List<PosTaxRate>,
        val paymentMethods: List<PosPaymentMethod>,
    )

    /**
     * Carries one-line user messages with no replay. extraBufferCapacity lets tryEmit hand up to
     * four messages to a slow collector without suspending; once that buffer is full, tryEmit
     * returns false and the message is lost, and with no collector at all messages are discarded.
     */
    val events = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * A change in any of the eight repository flows rebuilds the whole state. Items get their
     * category name by id, empty when none matches, and null settings fall back to the defaults.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a quick view re-creation does not restart the queries; the initial value is an
     * empty state.
     */
    val uiState: StateFlow<AdminUiState> = combine(
        combine(
            combine(
                appContainer.repository.observeAllUsers(),
                appContainer.repository.observeCustomers(),
            ) { users, customers ->
                AdminReferenceData(
                    users = users,
                    customers = customers,
                    categories = emptyList(),
                    taxRates = emptyList(),
                    paymentMethods = emptyList(),
                )
            },
            appContainer.repository.observeCategories(),
            appContainer.repository.observeTaxRates(),
            appContainer.repository.observeAllPaymentMethods(),
        ) { partialReference, categories, taxRates, paymentMethods ->
            partialReference.copy(
                categories = categories,
                taxRates = taxRates,
                paymentMethods = paymentMethods,
            )
        },
        appContainer.repository.observeAllItems(),
        appContainer.repository.observeBusinessSettings(),
        appContainer.repository.observePrinterSettings(),
    ) { reference, items, businessSettings, printerSettings ->
            AdminUiState(
                users = reference.users,
                customers = reference.customers,
                categories = reference.categories,
                items = items.map { item ->
                    AdminItemUi(item, reference.categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty())
                },
                taxRates = reference.taxRates,
                paymentMethods = reference.paymentMethods,
                settings = businessSettings ?: defaultBusinessSettings(),
                printerSettings = printerSettings ?: defaultPrinterSettings(),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AdminUiState(),
        )

    /**
     * Rejects a blank name or tax number, then a failed checksum, each with a toast; otherwise it
     * saves in the background, with the tax number reduced to its digits.
     */
    fun saveCompanySettings(
        companyName: String,
        companyAddress: String?,
        companyCity: String?,
        companyPostalCode: String?,
        companyTaxNumber: String,
        pe1: String?,
        pe2: String?,
        isVatRegistered: Boolean,
        storeName: String?,
    ) {
        if (companyName.isBlank() || companyTaxNumber.isBlank()) {
            events.tryEmit("Naziv podjetja in davcna stevilka sta obvezna.")
            return
        }
        if (!isValidSlovenianTaxNumber(companyTaxNumber)) {
            events.tryEmit("Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!")
            return
        }
        viewModelScope.launch {
            // Any exception from the repository becomes a toast with its message.
            runCatching {
                appContainer.repository.saveCompanySettings(
                    companyName,
                    companyAddress,
                    companyCity,
                    companyPostalCode,
                    companyTaxNumber.filter { it.isDigit() },
                    pe1,
                    pe2,
                    isVatRegistered,
                    storeName,
                )
            }.onSuccess {
                events.tryEmit("Podatki podjetja so shranjeni.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju podjetja.")
            }
        }
    }

    /**
     * Returns false after a toast on the first failed rule, so the FURS dialog stays open, and
     * true once the save is launched, before it has completed. Rules: premise, device and supplier
     * tax number are required; the premise and device marks must pass isValidMark; the supplier
     * tax number must pass the checksum; notes are at most 1000 characters; the counter start is
     * not negative. The marks are checked trimmed but stored as given.
     */
    fun saveFursSettings(
        businessPremiseId: String,
        electronicDeviceId: String,
        premiseType: String,
        premiseStreet: String?,
        premiseHouseNumber: String?,
        premiseCommunity: String?,
        premiseCity: String?,
        premisePostalCode: String?,
        cadastralMunicipality: String?,
        buildingNumber: String?,
        buildingPartNumber: String?,
        softwareSupplierTaxNumber: String,
        specialNotes: String?,
        premiseValidFrom: String?,
        premiseClosedAt: String?,
        invoiceNumberingMode: String,
        invoiceCounterStart: Int,
        certificatePath: String?,
        certificatePassword: String?,
        fursEnvironment: String,
        tlsMode: String,
    ): Boolean {
        if (businessPremiseId.isBlank() || electronicDeviceId.isBlank() || softwareSupplierTaxNumber.isBlank()) {
            events.tryEmit("Poslovni prostor, naprava in davcna stevilka dobavitelja so obvezni.")
            return false
        }
        if (!isValidMark(businessPremiseId)) {
            events.tryEmit("Oznaka poslovnega prostora lahko vsebuje samo crke in stevilke.")
            return false
        }
        if (!isValidMark(electronicDeviceId)) {
            events.tryEmit("Oznaka elektronske naprave lahko vsebuje samo crke in stevilke.")
            return false
        }
        if (!isValidSlovenianTaxNumber(softwareSupplierTaxNumber)) {
            events.tryEmit("Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!")
            return false
        }
        if ((specialNotes?.length ?: 0) > 1000) {
            events.tryEmit("Opombe poslovnega prostora so lahko dolge največ 1000 znakov.")
            return false
        }
        if (invoiceCounterStart < 0) {
            events.tryEmit("Osnovna stevilka stevca ne sme biti negativna.")
            return false
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveFursSettings(
                    businessPremiseId,
                    electronicDeviceId,
                    premiseType,
                    premiseStreet,
                    premiseHouseNumber,
                    premiseCommunity,
                    premiseCity,
                    premisePostalCode,
                    cadastralMunicipality,
                    buildingNumber,
                    buildingPartNumber,
                    softwareSupplierTaxNumber.filter { it.isDigit() },
                    specialNotes,
                    premiseValidFrom,
                    premiseClosedAt,
                    invoiceNumberingMode,
                    invoiceCounterStart,
                    certificatePath,
                    certificatePassword,
                    fursEnvironment,
                    tlsMode,
                )
            }.onSuccess {
                // After a successful save in PRODUCTION, the sync processor is asked to run right
                // away.
                if (fursEnvironment == "PRODUCTION") {
                    appContainer.backofficeSyncProcessor.enqueueImmediate()
                }
                events.tryEmit("FURS podatki so shranjeni.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju FURS podatkov.")
            }
        }
        return true
    }

    /**
     * A blank port means 7500: " " gives 7500, while "0" and "65536" are rejected. When the
     * terminal is enabled, Intent mode needs the app package, HTTP mode needs the IP, and both
     * need the POIID; username and password are required even when the terminal is disabled. Blank
     * optional values are stored as null, and the username and password are trimmed.
     */
    fun saveCardTerminalSettings(
        enabled: Boolean,
        useIntent: Boolean,
        appPackage: String?,
        ipAddress: String?,
        port: String,
        username: String,
        password: String,
        poiId: String?,
    ) {
        val normalizedPackage = appPackage.orEmpty().trim()
        val normalizedIp = ipAddress.orEmpty().trim()
        val normalizedPoiId = poiId.orEmpty().trim()
        val normalizedPort = port.trim().ifEmpty { "7500" }.toIntOrNull()
        if (normalizedPort == null || normalizedPort !in 1..65535) {
            events.tryEmit("Vrata terminala morajo biti med 1 in 65535.")
            return
        }
        if (enabled && useIntent && normalizedPackage.isBlank()) {
            events.tryEmit("Package name placilne aplikacije je obvezen za Intent nacin.")
            return
        }
        if (enabled && !useIntent && normalizedIp.isBlank()) {
            events.tryEmit("IP naslov terminala je obvezen za HTTP nacin.")
            return
        }
        if (enabled && normalizedPoiId.isBlank()) {
            events.tryEmit("POIID oziroma TID terminala je obvezen.")
            return
        }
        if (username.isBlank() || password.isBlank()) {
            events.tryEmit("Uporabnisko ime in geslo terminala sta obvezna.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveCardTerminalSettings(
                    enabled,
                    useIntent,
                    normalizedPackage.ifBlank { null },
                    normalizedIp.ifBlank { null },
                    normalizedPort,
                    username.trim(),
                    password.trim(),
                    normalizedPoiId.ifBlank { null },
                )
            }.onSuccess {
                events.tryEmit("Nastavitve karticnega terminala so shranjene.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju terminala.")
            }
        }
    }

    /**
     * Checks, in order: PIN blank or 4 to 8 digits, a back-office URL accepted by isSecureUrl
     * after normalisation, an email that is not the shared admin account, and grid columns and
     * rows each from 1 to 8. The save first reads the stored settings, and when they belong to a
     * device account, the sync flag, URL, email and password are kept from storage and the
     * submitted ones are ignored.
     */
    fun saveOtherSettings(
        receiptPreviewBeforePrintEnabled: Boolean,
        receiptQrEnabled: Boolean,
        stornoEnabled: Boolean,
        autoFiscalRetryEnabled: Boolean,
        otherActionsButtonEnabled: Boolean,
        productGridColumns: String,
        productGridRows: String,
        backofficeSyncEnabled: Boolean,
        backofficeBaseUrl: String?,
        backofficeEmail: String?,
        backofficePassword: String?,
        appAccessPin: String?,
    ) {
        val normalizedAppAccessPin = appAccessPin.orEmpty().trim()
        val normalizedSyncBaseUrl = BackofficeDefaults.normalizeBaseUrl(backofficeBaseUrl)
        val normalizedBackofficeEmail = backofficeEmail.orEmpty().trim()
        val normalizedBackofficePassword = backofficePassword.orEmpty().trim()
        // Example: "0123" passes, "123" and "12a4" are rejected, and blank is allowed and stored
        // as null.
        if (normalizedAppAccessPin.isNotEmpty() && !normalizedAppAccessPin.matches(Regex("^[0-9]{4,8}$"))) {
            events.tryEmit("PIN za dostop do aplikacije mora vsebovati 4 do 8 stevk.")
            return
        }
        if (!BackofficeDefaults.isSecureUrl(normalizedSyncBaseUrl)) {
            events.tryEmit("Pisarna mora uporabljati veljaven HTTPS naslov.")
            return
        }
        if (BackofficeDefaults.isSharedAdminAccount(normalizedBackofficeEmail)) {
            events.tryEmit("Uporabi namenski racun naprave, ne administratorskega racuna pisarne.")
            return
        }
        val normalizedColumns = productGridColumns.trim().toIntOrNull()
        val normalizedRows = productGridRows.trim().toIntOrNull()
        // A blank or non-numeric value fails because toIntOrNull gives null; "9" columns is out of
        // range.
        if (normalizedColumns == null || normalizedRows == null || normalizedColumns !in 1..8 || normalizedRows !in 1..8) {
            events.tryEmit("Mreza artiklov mora imeti od 1 do 8 stolpcev in od 1 do 8 vrstic.")
            return
        }
        viewModelScope.launch {
            runCatching {
                val currentSettings = appContainer.repository.getBusinessSettings()
                // A stored device account keeps its existing backoffice connection settings.
                val deviceAccountManaged = BackofficeDefaults.isDeviceAccount(currentSettings.backofficeEmail)
                appContainer.repository.saveOtherSettings(
                    receiptPreviewBeforePrintEnabled,
                    receiptQrEnabled,
                    stornoEnabled,
                    autoFiscalRetryEnabled,
                    otherActionsButtonEnabled,
                    normalizedColumns,
                    normalizedRows,
                    if (deviceAccountManaged) currentSettings.backofficeSyncEnabled else backofficeSyncEnabled,
                    if (deviceAccountManaged) currentSettings.backofficeBaseUrl else normalizedSyncBaseUrl,
                    if (deviceAccountManaged) currentSettings.backofficeEmail else normalizedBackofficeEmail.ifBlank { null },
                    if (deviceAccountManaged) currentSettings.backofficePassword else normalizedBackofficePassword.ifBlank { null },
                    normalizedAppAccessPin.ifBlank { null },
                )
            }.onSuccess {
                // The requested flag, not the stored one, decides whether an immediate sync is
                // queued.
                if (backofficeSyncEnabled) {
                    appContainer.backofficeSyncProcessor.enqueueImmediate()
                }
                // Warns when sync was requested without a device account and the email or password
                // is missing.
                events.tryEmit(
                    if (
                        backofficeSyncEnabled &&
                        !BackofficeDefaults.isDeviceAccount(normalizedBackofficeEmail) &&
                        (normalizedBackofficeEmail.isBlank() || normalizedBackofficePassword.isBlank())
                    ) {
                        "Nastavitve so shranjene. Za delujoco sinhronizacijo nastavi namenski racun naprave."
                    } else {
                        "Ostale nastavitve so shranjene."
                    }
                )
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju ostalih nastavitev.")
            }
        }
    }

    /**
     * Sends the stored company tax number with the code to the activation client, then saves the
     * returned company and token; a failure in either step becomes a toast.
     */
    fun activateDevice(code: String) {
        viewModelScope.launch {
            runCatching {
                val settings = appContainer.repository.getBusinessSettings()
                val activation = appContainer.deviceActivationClient.activate(
                    settings.companyTaxNumber,
                    code,
                )
                appContainer.repository.saveActivatedCompany(
                    activation.company,
                    activation.token,
                )
            }.onSuccess {
                events.tryEmit("Podjetje je povezano s pisarno. Blagajno dodeli posebej.")
            }.onFailure {
                events.tryEmit(it.message ?: "Aktivacija naprave ni uspela.")
            }
        }
    }

    /**
     * Host, username, password and a port in 1–65535 are all required, each trimmed; a blank or
     * null root is stored as "/".
     */
    fun saveFtpBackupSettings(
        host: String,
        port: String,
        username: String,
        password: String,
        rootPath: String?,
    ) {
        val normalizedHost = host.trim()
        val normalizedUsername = username.trim()
        val normalizedPassword = password.trim()
        val normalizedPort = port.trim().toIntOrNull()
        if (normalizedHost.isBlank() || normalizedUsername.isBlank() || normalizedPassword.isBlank() || normalizedPort == null || normalizedPort !in 1..65535) {
            events.tryEmit("FTP host, port, uporabnik in geslo morajo biti pravilno nastavljeni.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveFtpBackupSettings(
                    normalizedHost,
                    normalizedPort,
                    normalizedUsername,
                    normalizedPassword,
                    rootPath?.trim()?.ifEmpty { null } ?: "/",
                )
            }.onSuccess {
                events.tryEmit("FTP nastavitve so shranjene.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju FTP nastavitev.")
            }
        }
    }

    /**
     * A blank port means 9100 and a blank width means 32. Rejects a blank name, a port outside
     * 1–65535, a width outside 24–64 characters, and a missing address in the three ESC/POS modes.
     * Name and address are saved untrimmed.
     */
    fun savePrinterSettings(
        printerMode: String,
        printerName: String,
        printerAddress: String?,
        printerPort: String,
        lineWidth: String,
        autoPrintEnabled: Boolean,
    ) {
        val normalizedMode = printerMode.trim()
        val normalizedPort = printerPort.trim().ifEmpty { "9100" }.toIntOrNull()
        val normalizedLineWidth = lineWidth.trim().ifEmpty { "32" }.toIntOrNull()
        if (printerName.isBlank()) {
            events.tryEmit("Naziv tiskalnika je obvezen.")
            return
        }
        if (normalizedPort == null || normalizedPort !in 1..65535) {
            events.tryEmit("Vrata tiskalnika morajo biti med 1 in 65535.")
            return
        }
        if (normalizedLineWidth == null || normalizedLineWidth !in 24..64) {
            events.tryEmit("Sirina vrstice mora biti med 24 in 64 znaki.")
            return
        }
        if (normalizedMode in setOf("ESC_POS_LAN", "ESC_POS_BLUETOOTH", "ESC_POS_USB") && printerAddress.isNullOrBlank()) {
            events.tryEmit("Za izbrani nacin povezave je naslov tiskalnika obvezen.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.savePrinterSettings(
                    normalizedMode,
                    printerName,
                    printerAddress,
                    normalizedPort,
                    normalizedLineWidth,
                    autoPrintEnabled,
                )
            }.onSuccess {
                events.tryEmit("Nastavitve tiskalnika so shranjene.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju tiskalnika.")
            }
        }
    }

    /**
     * A blank sort order means 0; a non-numeric sort order or a blank name is rejected. Color and
     * code are passed on unchecked.
     */
    fun saveCategory(id: Long?, name: String, sortOrder: String, colorHex: String?, code: String?) {
        val normalizedSortOrder = sortOrder.trim().ifEmpty { "0" }.toIntOrNull()
        if (name.isBlank() || normalizedSortOrder == null) {
            events.tryEmit("Neveljavni podatki za blagovno skupino.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveCategory(id, name, normalizedSortOrder, colorHex, code)
            }.onSuccess {
                events.tryEmit("Blagovna skupina shranjena.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju skupine.")
            }
        }
    }

    fun deleteCategory(id: Long) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.deleteCategory(id)
            }.onSuccess {
                events.tryEmit("Blagovna skupina izbrisana.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri brisanju skupine.")
            }
        }
    }

    /**
     * Parses the rate with toBigDecimalOrNullSafe, so "9,50" is accepted; name and treatment type
     * must be non-blank.
     */
    fun saveTaxRate(id: Long?, name: String, ratePercent: String, taxTreatmentType: String) {
        val normalizedRate = ratePercent.toBigDecimalOrNullSafe()
        if (name.isBlank() || normalizedRate == null || taxTreatmentType.isBlank()) {
            events.tryEmit("Neveljavni podatki za davcno stopnjo.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveTaxRate(id, name, normalizedRate, taxTreatmentType)
            }.onSuccess {
                events.tryEmit("Davcna stopnja shranjena.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju davcne stopnje.")
            }
        }
    }

    fun deleteTaxRate(id: Long) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.deleteTaxRate(id)
            }.onSuccess {
                events.tryEmit("Davcna stopnja izbrisana.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri brisanju davcne stopnje.")
            }
        }
    }

    /**
     * Name and code are required, and a blank sort order means 0.
     */
    fun savePaymentMethod(id: Long?, name: String, code: String, sortOrder: String, isActive: Boolean, isCash: Boolean) {
        val normalizedSortOrder = sortOrder.trim().ifEmpty { "0" }.toIntOrNull()
        if (name.isBlank() || code.isBlank() || normalizedSortOrder == null) {
            events.tryEmit("Neveljavni podatki za nacin placila.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.savePaymentMethod(id, name, code, normalizedSortOrder, isActive, isCash)
            }.onSuccess {
                events.tryEmit("Nacin placila shranjen.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju nacina placila.")
            }
        }
    }

    fun deletePaymentMethod(id: Long) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.deletePaymentMethod(id)
            }.onSuccess {
                events.tryEmit("Nacin placila izbrisan.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri brisanju nacina placila.")
            }
        }
    }

    /**
     * The first name is required; an optional tax number must pass the checksum and is stored as
     * digits only. Other fields, including the PIN, are passed through as given.
     */
    fun saveUser(
        id: Long?,
        firstName: String,
        lastName: String?,
        pin: String?,
        email: String?,
        phone: String?,
        taxNumber: String?,
        isActive: Boolean,
        canManageItems: Boolean,
        isAdmin: Boolean,
        code: String?,
    ) {
        if (firstName.isBlank()) {
            events.tryEmit("Ime blagajnika je obvezno.")
            return
        }
        if (!taxNumber.isNullOrBlank() && !isValidSlovenianTaxNumber(taxNumber)) {
            events.tryEmit("Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveUser(
                    id,
                    firstName,
                    lastName,
                    pin,
                    email,
                    phone,
                    taxNumber?.filter { it.isDigit() },
                    isActive,
                    canManageItems,
                    isAdmin,
                    code,
                )
            }.onSuccess {
                events.tryEmit("Blagajnik shranjen.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju blagajnika.")
            }
        }
    }

    /**
     * Applies the same name and optional checksum rules as for users, but saves the customer
     * object as given, without reducing the tax number to digits.
     */
    fun saveCustomer(customer: PosCustomer) {
        if (customer.name.isBlank()) {
            events.tryEmit("Ime oziroma naziv stranke je obvezen.")
            return
        }
        val taxNumber = customer.taxNumber
        if (!taxNumber.isNullOrBlank() && !isValidSlovenianTaxNumber(taxNumber)) {
            events.tryEmit("Napačna davčna številka. Kontrolni modul se ne ujema. Preverite in vnesite ponovno!")
            return
        }
        viewModelScope.launch {
            runCatching { appContainer.repository.saveCustomer(customer) }
                .onSuccess { events.tryEmit("Stranka shranjena.") }
                .onFailure { events.tryEmit(it.message ?: "Napaka pri shranjevanju stranke.") }
        }
    }

    /**
     * A delete the repository refuses is reported with the exception's message.
     */
    fun deleteCustomer(id: Long) {
        viewModelScope.launch {
            runCatching { appContainer.repository.deleteCustomer(id) }
                .onSuccess { events.tryEmit("Stranka izbrisana.") }
                .onFailure { events.tryEmit(it.message ?: "Napaka pri brisanju stranke.") }
        }
    }

    fun deleteUser(id: Long) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.deleteUser(id)
            }.onSuccess {
                events.tryEmit("Blagajnik izbrisan.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri brisanju blagajnika.")
            }
        }
    }

    /**
     * The required-input mode becomes two flags: QUANTITY_AND_PRICE sets both, QUANTITY or PRICE
     * sets one, and any other value sets neither. Name, unit, price, category, tax rate and sort
     * order are required, with a blank sort order meaning 0. A purchase price or package quantity
     * that fails to parse becomes null without any message.
     */
    fun saveItem(
        id: Long?,
        name: String,
        unit: String,
        price: String,
        purchasePrice: String?,
        categoryId: Long?,
        taxRateId: Long?,
        isActive: Boolean,
        itemType: String,
        requiredInputMode: String,
        packageQuantity: String?,
        sortOrder: String,
        note: String?,
        barcode: String?,
        imagePath: String?,
        colorHex: String?,
        code: String?,
        textColorHex: String?,
    ) {
        // Example: "2,50" parses to 2.50, while "2.5.0" fails and rejects the whole item.
        val normalizedPrice = price.toBigDecimalOrNullSafe()
        val normalizedPurchasePrice = purchasePrice?.toBigDecimalOrNullSafe()
        val normalizedPackageQuantity = packageQuantity?.toBigDecimalOrNullSafe()
        val normalizedSortOrder = sortOrder.trim().ifEmpty { "0" }.toIntOrNull()
        val isVariableQuantity = requiredInputMode == "QUANTITY" || requiredInputMode == "QUANTITY_AND_PRICE"
        val isCustomPrice = requiredInputMode == "PRICE" || requiredInputMode == "QUANTITY_AND_PRICE"
        if (name.isBlank() || unit.isBlank() || normalizedPrice == null || categoryId == null || taxRateId == null || normalizedSortOrder == null) {
            events.tryEmit("Neveljavni podatki za izdelek.")
            return
        }
        viewModelScope.launch {
            runCatching {
                appContainer.repository.saveItem(
                    id,
                    name,
                    unit,
                    normalizedPrice,
                    normalizedPurchasePrice,
                    categoryId,
                    taxRateId,
                    isActive,
                    itemType,
                    isVariableQuantity,
                    isCustomPrice,
                    normalizedPackageQuantity,
                    normalizedSortOrder,
                    note,
                    barcode,
                    imagePath,
                    colorHex,
                    code,
                    textColorHex,
                )
            }.onSuccess {
                events.tryEmit("Izdelek shranjen.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri shranjevanju izdelka.")
            }
        }
    }

    fun deleteItem(id: Long) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.deleteItem(id)
            }.onSuccess {
                events.tryEmit("Izdelek izbrisan.")
            }.onFailure {
                events.tryEmit(it.message ?: "Napaka pri brisanju izdelka.")
            }
        }
    }

    /**
     * onSuccess runs only after the repository reset has completed, which lets the FURS dialog
     * chain its save after it; a failure emits a message and skips the callback.
     */
    fun resetDemoReceiptData(onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching {
                appContainer.repository.resetDemoReceiptData()
            }.onSuccess {
                events.tryEmit("Lokalni demo racuni so izbrisani. Zacetna vrednost stevca je ohranjena.")
                onSuccess()
            }.onFailure {
                events.tryEmit(it.message ?: "Ponastavitev demo podatkov ni uspela.")
            }
        }
    }

    /**
     * The requested class is not checked; an AdminViewModel is always built and cast to T.
     */
    companion object {
        fun factory(appContainer: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AdminViewModel(appContainer) as T
        }
    }
}
