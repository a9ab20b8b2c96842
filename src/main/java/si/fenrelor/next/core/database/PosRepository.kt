package si.fenrelor.next.core.database

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.database.entity.OrderItemEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.ReceiptCopyCount
import si.fenrelor.next.core.database.entity.ReceiptCopyEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.ActivatedCompany
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.core.model.BackofficeSyncStates
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.CheckoutPayment
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings
import si.fenrelor.next.core.model.ReceiptCustomerSnapshot
import si.fenrelor.next.core.model.ReceiptSellerSnapshot
import si.fenrelor.next.core.model.ReceiptSummary
import si.fenrelor.next.core.model.TaxTreatmentTypes
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class PosRepository(private val database: PosDatabase) {

    /**
     * Fetched once at construction and reused by every call, so posDao() is not called per query.
     */
    private val dao = database.posDao()

    fun observeUsers(): Flow<List<PosUser>> = dao.observeActiveUsers().map { rows ->
        rows.map { it.toDomain() }
    }

    fun observeAllUsers(): Flow<List<PosUser>> = dao.observeAllUsers().map { rows ->
        rows.map { it.toDomain() }
    }

    fun observeCustomers(): Flow<List<PosCustomer>> = dao.observeCustomers().map { rows ->
        rows.map { it.toDomain() }
    }

    suspend fun getCustomers(): List<PosCustomer> = dao.getCustomers().map { it.toDomain() }

    suspend fun saveCustomer(customer: PosCustomer): Long {
        // require throws IllegalArgumentException for an empty or whitespace-only name, so no
        // entity is built or written.
        require(customer.name.isNotBlank()) { "Ime oziroma naziv stranke je obvezen." }
        // The name is trimmed and the optional text fields pass through normalizeNullable.
        // isVatRegistered, sourceDataJson and customerType are copied unchanged.
        val entity = CustomerEntity(
            id = customer.id,
            name = customer.name.trim(),
            address = normalizeNullable(customer.address),
            postalCode = normalizeNullable(customer.postalCode),
            city = normalizeNullable(customer.city),
            taxNumber = normalizeNullable(customer.taxNumber),
            vatId = normalizeNullable(customer.vatId),
            email = normalizeNullable(customer.email),
            phone = normalizeNullable(customer.phone),
            shortName = normalizeNullable(customer.shortName),
            registrationNumber = normalizeNullable(customer.registrationNumber),
            activityCode = normalizeNullable(customer.activityCode),
            activityDescription = normalizeNullable(customer.activityDescription),
            bankAccountsJson = normalizeNullable(customer.bankAccountsJson),
            isVatRegistered = customer.isVatRegistered,
            subjectType = normalizeNullable(customer.subjectType),
            ddvGroupRole = normalizeNullable(customer.ddvGroupRole),
            sourceDataJson = customer.sourceDataJson,
            customerType = customer.customerType,
        )
        // An id of 0 marks a new customer, and the result of insertCustomer is returned. Any other
        // id updates that row and returns the same id, so the caller gets a row id either way.
        return if (customer.id == 0L) {
            dao.insertCustomer(entity)
        } else {
            dao.updateCustomer(entity)
            customer.id
        }
    }

    suspend fun deleteCustomer(id: Long) {
        dao.deleteCustomer(id)
    }

    /**
     * Returns null both when the user has no open order and when the open order has no customer.
     */
    suspend fun getDraftCustomerId(userId: Long): Long? = dao.getOpenOrderForUser(userId)?.customerId

    suspend fun setDraftCustomer(userId: Long, customerId: Long?) {
        // With no open order this returns silently, so the customer choice is dropped rather than
        // reported.
        val draft = dao.getOpenOrderForUser(userId) ?: return
        // A null customerId clears the order's customer. A non-null id must still exist, for
        // example one deleted through deleteCustomer, or the call throws before anything is
        // written.
        if (customerId != null && dao.getCustomer(customerId) == null) {
            throw IllegalArgumentException("Stranka ne obstaja vec.")
        }
        dao.setDraftCustomer(draft.id, customerId)
    }

    fun observeCategories(): Flow<List<PosCategory>> = dao.observeCategories().map { rows ->
        rows.map { it.toDomain() }
    }

    fun observeTaxRates(): Flow<List<PosTaxRate>> = dao.observeTaxRates().map { rows ->
        // Sorted after mapping because the order uses domain fields; equal display orders fall
        // back to id.
        rows.map { it.toDomain() }
            .sortedWith(compareBy<PosTaxRate> { it.taxTreatmentType.displayOrder() }.thenBy { it.id })
    }

    fun observeActivePaymentMethods(): Flow<List<PosPaymentMethod>> =
        dao.observeActivePaymentMethods().map { rows -> rows.map { it.toDomain() } }

    fun observeAllPaymentMethods(): Flow<List<PosPaymentMethod>> =
        dao.observeAllPaymentMethods().map { rows -> rows.map { it.toDomain() } }

    fun observeAllItems(): Flow<List<PosItem>> = dao.observeAllItems().map { rows ->
        rows.withTaxRates()
    }

    fun observeItems(categoryId: Long): Flow<List<PosItem>> =
        dao.observeItemsByCategory(categoryId).map { rows -> rows.withTaxRates() }

    /**
     * Tax rates are reloaded on every emission, even for an empty list.
     */
    private suspend fun List<ItemEntity>.withTaxRates(): List<PosItem> {
        // Each item needs its tax rate, looked up by id
        val taxRates: Map<Long, TaxRateEntity> = dao.getTaxRates().associateBy { it.id }
        // getValue throws if an item's taxRateId has no tax rate, failing the collection.
        return map { entity -> entity.toDomain(taxRates.getValue(entity.taxRateId)) }
    }

    /**
     * A missing settings row becomes the default entity, so downstream never receives null.
     * observePrinterSettings behaves the same way.
     */
    fun observeBusinessSettings(): Flow<BusinessSettings> =
        dao.observeBusinessSettings().map { (it ?: defaultBusinessSettingsEntity()).toDomain() }

    fun observePrinterSettings(): Flow<PrinterSettings> =
        dao.observePrinterSettings().map { (it ?: defaultPrinterSettingsEntity()).toDomain() }

    suspend fun authenticate(userId: Long, pin: String): PosUser? {
        val user = dao.getUserById(userId) ?: return null
        // An unknown userId and a wrong PIN both give null. This PIN is hashed as given, while
        // authenticateAppAccess trims it first.
        return if (SeedData.hashPin(pin) == user.pinHash) user.toDomain() else null
    }

    suspend fun authenticateAppAccess(pin: String): Boolean {
        // Without a stored settings row, the PIN is checked against the hash in
        // defaultBusinessSettingsEntity().
        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        return SeedData.hashPin(pin.trim()) == settings.appAccessPinHash
    }

    suspend fun resetDemoReceiptData() {
        // The environment check and the reset run in one transaction. If fursEnvironment is not
        // exactly "TEST", check throws IllegalStateException and resetDemoReceipts is never
        // called.
        database.withTransaction {
            val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
            check(settings.fursEnvironment == "TEST") {
                "Ponastavitev demo podatkov je dovoljena samo v TEST okolju."
            }
            dao.resetDemoReceipts()
        }
    }

    /*
     * Wraps the DAO for the point-of-sale database, turning stored entities into domain models and
     * using default entities when a settings row is missing. Company activation reads the current
     * business settings, checks the tax number and writes back a copy in which only the company and
     * connection fields change. Receipt copy numbers come from counting stored copies, so each print
     * should call getNextReceiptCopyNumber and then recordReceiptCopy. Seeding runs only while the
     * user table is empty.
     */
    suspend fun getUser(userId: Long): PosUser? =
        dao.getUserById(userId)?.toDomain()

    suspend fun getPaymentMethod(paymentMethodId: Long): PosPaymentMethod? =
        dao.getPaymentMethodById(paymentMethodId)?.toDomain()

    /**
     * A missing row falls back to defaults on every read, but nothing is stored here.
     */
    suspend fun getBusinessSettings(): BusinessSettings =
        (dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()).toDomain()

    suspend fun saveActivatedCompany(
        company: ActivatedCompany,
        token: String,
    ) {
        // A blank stored tax number means no company yet, and the same tax number allows
        // reactivation. Any other value makes require throw IllegalArgumentException before
        // anything is written.
        val existing = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Refuse to overwrite data that belongs to a different company.
        require(existing.companyTaxNumber.isBlank() || existing.companyTaxNumber == company.taxNumber) {
            "Naprava ze vsebuje podatke drugega podjetja. Aktivacija je ustavljena."
        }
        // copy keeps every field not listed, such as fursEnvironment. backofficeSyncEnabled is
        // true only when that stored environment equals "PRODUCTION", and the token is stored as
        // backofficePassword.
        dao.insertBusinessSettings(
            existing.copy(
                companyName = company.name,
                companyAddress = company.address,
                companyCity = company.city,
                companyPostalCode = company.postalCode,
                companyTaxNumber = company.taxNumber,
                pe1 = company.pe1,
                pe2 = company.pe2,
                isVatRegistered = company.isVatRegistered,
                companyShortName = company.shortName,
                companyRegistrationNumber = company.registrationNumber,
                companyVatId = company.vatId,
                companyActivityCode = company.activityCode,
                companyActivityDescription = company.activityDescription,
                companyBankAccountsJson = company.bankAccountsJson,
                backofficeSyncEnabled = existing.fursEnvironment == "PRODUCTION",
                backofficeBaseUrl = BackofficeDefaults.DEVICE_BASE_URL,
                backofficeEmail = BackofficeDefaults.DEVICE_EMAIL,
                backofficePassword = token,
            ),
        )
    }

    suspend fun getPrinterSettings(): PrinterSettings =
        (dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()).toDomain()

    /**
     * With two stored copies this returns 3, and with none it returns 1. The number only advances
     * once recordReceiptCopy stores that copy.
     */
    suspend fun getNextReceiptCopyNumber(orderId: Long): Int =
        dao.countReceiptCopies(orderId) + 1

    suspend fun recordReceiptCopy(orderId: Long, copyNumber: Int, printedAtEpochMillis: Long) {
        dao.insertReceiptCopy(
            ReceiptCopyEntity(
                orderId = orderId,
                copyNumber = copyNumber,
                printedAtEpochMillis = printedAtEpochMillis,
            ),
        )
    }

    suspend fun seedIfEmpty() {
        // Any existing user skips all seeding, even if the other tables are empty.
        if (dao.userCount() > 0) return
        dao.insertUsers(SeedData.users())
        dao.insertCategories(SeedData.categories())
        dao.insertTaxRates(SeedData.taxRates())
        dao.insertPaymentMethods(SeedData.paymentMethods())
        dao.insertItems(SeedData.items())
        // Printer defaults are persisted here, while business settings are only defaulted at read
        // time.
        dao.insertPrinterSettings(defaultPrinterSettingsEntity())
    }

    /*
     * Seeds and repairs stored point-of-sale data through PosDao: business settings get defaults
     * filled in and backoffice credentials normalized, tax-rate and payment-method presets are added
     * when absent, and users are inserted or updated with a hashed PIN. Each ensure method reads the
     * current rows first and writes only what is missing or differs, so a second call finds nothing
     * left to change.
     */
    suspend fun ensureBusinessSettingsDefaults() {
        val currentSettings = dao.getBusinessSettings()
        // With no settings row yet, the complete defaults are stored and no field-by-field repair
        // is needed.
        if (currentSettings == null) {
            dao.insertBusinessSettings(defaultBusinessSettingsEntity())
            return
        }

        val defaults = defaultBusinessSettingsEntity()
        val sharedAdminAccount = BackofficeDefaults.isSharedAdminAccount(currentSettings.backofficeEmail)

        // Null or blank FTP text fields fall back to the default after trimming, and a port
        // outside 1..65535, such as 0 or 70000, takes the default port; sync stays on only in the
        // PRODUCTION environment and only when already enabled or the email is a device account.
        val nextSettings = currentSettings.copy(
            ftpBackupHost = currentSettings.ftpBackupHost?.trim()?.ifBlank { defaults.ftpBackupHost } ?: defaults.ftpBackupHost,
            ftpBackupPort = currentSettings.ftpBackupPort.takeIf { it in 1..65535 } ?: defaults.ftpBackupPort,
            ftpBackupUsername = currentSettings.ftpBackupUsername?.trim()?.ifBlank { defaults.ftpBackupUsername } ?: defaults.ftpBackupUsername,
            ftpBackupPassword = currentSettings.ftpBackupPassword?.trim()?.ifBlank { defaults.ftpBackupPassword } ?: defaults.ftpBackupPassword,
            ftpBackupRootPath = currentSettings.ftpBackupRootPath?.trim()?.ifBlank { defaults.ftpBackupRootPath } ?: defaults.ftpBackupRootPath,
            backofficeSyncEnabled = currentSettings.fursEnvironment == "PRODUCTION" &&
                (currentSettings.backofficeSyncEnabled || BackofficeDefaults.isDeviceAccount(currentSettings.backofficeEmail)),
            backofficeBaseUrl = BackofficeDefaults.normalizeBaseUrl(currentSettings.backofficeBaseUrl),
            backofficeEmail = when {
                // A shared admin account has both its email and password cleared to null.
                sharedAdminAccount -> null
                else -> normalizeNullable(currentSettings.backofficeEmail)
            },
            backofficePassword = when {
                sharedAdminAccount -> null
                else -> normalizeNullable(currentSettings.backofficePassword)
            }
        )

        // The copy is compared with the loaded row so an unchanged row is never written again.
        if (nextSettings != currentSettings) {
            dao.insertBusinessSettings(nextSettings)
        }
    }

    suspend fun ensureTaxRatePresets() {
        // A preset counts as present when a rate with the same percent and tax treatment exists.
        val existingKeys = dao.getTaxRates()
            .map { it.ratePercent to it.taxTreatmentType }
            .toSet()

        // Each preset is checked against the percent and treatment pairs read once up front; its
        // id is reset to 0 so the insert never reuses the preset's own id.
        defaultTaxRateEntities()
            .filter { preset -> (preset.ratePercent to preset.taxTreatmentType) !in existingKeys }
            .forEach { preset ->
                dao.insertTaxRate(preset.copy(id = 0))
            }
    }

    suspend fun ensurePaymentMethodPresets() {
        // Stored codes are trimmed and uppercased, so a stored "voucher " still matches the preset
        // "VOUCHER"; with duplicate codes the last row wins.
        val existingByCode = dao.getAllPaymentMethodsForBackup()
            .associateBy { it.code.trim().uppercase() }

        SeedData.paymentMethods().forEach { preset ->
            val existing = existingByCode[preset.code]
            if (existing == null) {
                dao.insertPaymentMethod(preset.copy(id = 0))
                return@forEach
            }

            // Existing methods still carrying an old default name get the preset's name.
            val shouldMigrateLegacyName = when (preset.code) {
                "VOUCHER" -> existing.name.equals("Voucher", ignoreCase = true)
                "OTHER" -> existing.name.equals("Drugo", ignoreCase = true)
                else -> false
            }

            // Names are only rewritten when they still hold the legacy default, so a user-chosen
            // name is kept.
            if (shouldMigrateLegacyName && existing.name != preset.name) {
                dao.updatePaymentMethod(existing.copy(name = preset.name))
            }
        }
    }

    suspend fun saveUser(
        id: Long?,
        firstName: String,
        lastName: String?,
        pin: String?,
        email: String?,
        phoneNumber: String?,
        taxIdentificationNumber: String?,
        isActive: Boolean,
        canManageItems: Boolean,
        isAdmin: Boolean,
        code: String?
    ) {
        // A null, zero or negative id means a new user.
        val existing = id?.takeIf { it > 0 }?.let { dao.getUserById(it) }
        // A non-blank PIN is trimmed and hashed; a blank PIN keeps the existing hash, and a new
        // user without a PIN is rejected.
        val finalPinHash = when {
            !pin.isNullOrBlank() -> SeedData.hashPin(pin.trim())
            existing != null -> existing.pinHash
            else -> throw IllegalArgumentException("PIN je obvezen za novega blagajnika.")
        }

        val entity = UserEntity(
            id = existing?.id ?: 0,
            firstName = firstName.trim(),
            lastName = normalizeNullable(lastName),
            pinHash = finalPinHash,
            email = normalizeNullable(email),
            phoneNumber = normalizeNullable(phoneNumber),
            taxIdentificationNumber = normalizeNullable(taxIdentificationNumber),
            isActive = isActive,
            canManageItems = canManageItems,
            isAdmin = isAdmin,
            code = normalizeNullable(code)
        )

        // The update path reuses the existing id, so the same row is overwritten.
        if (existing == null) {
            dao.insertUser(entity)
        } else {
            dao.updateUser(entity)
        }
    }

    /*
     * Checks and writes admin data (users, categories, tax rates and payment methods) through PosDao.
     * Each save builds an entity from trimmed input, then inserts when the id is null or 0 and updates
     * otherwise. Each delete first counts the rows that still refer to the target. If any do, it
     * throws IllegalStateException through error() with a Slovenian message.
     */
    suspend fun deleteUser(userId: Long) {
        // An unknown user id returns without error, so repeating a delete does nothing.
        val existing = dao.getUserById(userId) ?: return
        // If this user is the only admin, the count is 1 and the delete is refused, so at least
        // one admin always remains.
        if (existing.isAdmin && dao.countAdminUsers() <= 1) {
            error("Zadnjega administratorja ni dovoljeno izbrisati.")
        }
        // A user with any orders is never removed, so existing orders keep their user reference.
        val ordersCount = dao.countOrdersByUser(userId)
        if (ordersCount > 0) {
            error("Blagajnik je ze vezan na racune ali odprta narocila.")
        }
        dao.deleteUserById(userId)
    }

    suspend fun saveCategory(id: Long?, name: String, sortOrder: Int, colorHex: String?, code: String?) {
        val entity = CategoryEntity(
            id = id ?: 0,
            name = name.trim(),
            sortOrder = sortOrder,
            colorHex = colorHex.normalizeNullable(),
            code = code.normalizeNullable(),
        )
        // Both null and 0 mean a new row. Any other id is passed to updateCategory as an existing
        // row.
        if (id == null || id == 0L) {
            dao.insertCategory(entity)
        } else {
            dao.updateCategory(entity)
        }
    }

    suspend fun deleteCategory(categoryId: Long) {
        if (dao.countItemsByCategory(categoryId) > 0) {
            error("Blagovne skupine z vezanimi izdelki ni dovoljeno izbrisati.")
        }
        dao.deleteCategoryById(categoryId)
    }

    suspend fun saveTaxRate(id: Long?, name: String, ratePercent: BigDecimal, taxTreatmentType: String) {
        // The stored row is found by scanning the full tax-rate list for a matching id.
        val existing = if (id == null || id == 0L) null else dao.getTaxRates().firstOrNull { it.id == id }
        // Both the stored type and the requested type are checked. A fixed row cannot be edited,
        // and a normal row cannot be turned into a fixed one.
        if (existing?.taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno urejati.")
        }
        if (taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno dodajati ali spreminjati.")
        }
        val entity = TaxRateEntity(
            id = id ?: 0,
            name = name.trim(),
            ratePercent = ratePercent.setScale(2, RoundingMode.HALF_UP).toPlainString(),
            taxTreatmentType = taxTreatmentType.trim(),
        )
        if (id == null || id == 0L) {
            dao.insertTaxRate(entity)
        } else {
            dao.updateTaxRate(entity)
        }
    }

    suspend fun deleteTaxRate(taxRateId: Long) {
        // An unknown id returns silently, before any reference check.
        val existing = dao.getTaxRates().firstOrNull { it.id == taxRateId } ?: return
        if (existing.taxTreatmentType.isFixedTaxTreatment()) {
            error("Fiksnih neobdavcenih stopenj ni dovoljeno izbrisati.")
        }
        if (dao.countItemsByTaxRate(taxRateId) > 0) {
            error("Davcne stopnje, ki jo uporabljajo izdelki, ni dovoljeno izbrisati.")
        }
        dao.deleteTaxRateById(taxRateId)
    }

    suspend fun savePaymentMethod(
        id: Long?,
        name: String,
        code: String,
        sortOrder: Int,
        isActive: Boolean,
        isCash: Boolean,
    ) {
        // " card " is stored as "CARD". A blank code fails require with IllegalArgumentException.
        val normalizedCode = code.trim().uppercase()
        require(normalizedCode.isNotEmpty()) { "Koda nacina placila je obvezna." }
        val entity = PaymentMethodEntity(
            id = id ?: 0,
            name = name.trim(),
            code = normalizedCode,
            sortOrder = sortOrder,
            isActive = isActive,
            isCash = isCash,
        )
        if (id == null || id == 0L) {
            dao.insertPaymentMethod(entity)
        } else {
            dao.updatePaymentMethod(entity)
        }
    }

    suspend fun deletePaymentMethod(paymentMethodId: Long) {
        val existing = dao.getPaymentMethodById(paymentMethodId) ?: return
        // Payments are counted by the method's current code rather than by its id.
        if (dao.countPaymentsByMethodCode(existing.code) > 0) {
            error("Nacina placila, ki je ze uporabljen na racunu, ni dovoljeno izbrisati.")
        }
        dao.deletePaymentMethodById(paymentMethodId)
    }

    /*
     * Checks business rules before each item or company-settings write through PosDao, so nothing is
     * stored when a rule fails. saveItem resolves the chosen tax rate and checks it against the
     * business's VAT status. It then builds an ItemEntity from trimmed text and plain-string decimals
     * and updates or inserts it. deleteItem refuses items still referenced by order items.
     * saveCompanySettings merges the edited fields into the stored settings row and writes the whole
     * row back.
     */
    suspend fun saveItem(
        id: Long?,
        name: String,
        unit: String,
        price: BigDecimal,
        purchasePrice: BigDecimal?,
        categoryId: Long,
        taxRateId: Long,
        isActive: Boolean,
        itemType: String,
        isVariableQuantity: Boolean,
        isCustomPrice: Boolean,
        packageQuantity: BigDecimal?,
        sortOrder: Int,
        note: String?,
        barcode: String?,
        imagePath: String?,
        colorHex: String?,
        code: String?,
        textColorHex: String?,
    ) {
        // The id is matched against the full list from getTaxRates, and an unknown id throws
        // IllegalArgumentException before anything is written.
        val taxRate = dao.getTaxRates().firstOrNull { it.id == taxRateId }
            ?: throw IllegalArgumentException("Izbrana davcna stopnja ne obstaja.")
        val settings = getBusinessSettings()
        // A business that is not VAT-registered may only use rates whose treatment type isVatRate
        // rejects; a VAT-type rate throws IllegalStateException.
        if (!settings.isVatRegistered && TaxTreatmentTypes.isVatRate(taxRate.taxTreatmentType)) {
            throw IllegalStateException("Podjetje ni davcni zavezanec. Stopnje 22,00, 9,50 in 5,00 niso dovoljene.")
        }

        // toPlainString keeps stored decimals out of exponent form, so BigDecimal("1E+2") is
        // stored as "100". A null id becomes 0L, and a blank itemType falls back to "BLAGO".
        val item = ItemEntity(
            id = id ?: 0L,
            name = name.trim(),
            unit = unit.trim(),
            price = price.toPlainString(),
            purchasePrice = purchasePrice?.toPlainString(),
            imagePath = imagePath.normalizeNullable(),
            categoryId = categoryId,
            taxRateId = taxRateId,
            isActive = isActive,
            itemType = itemType.trim().ifEmpty { "BLAGO" },
            isVariableQuantity = isVariableQuantity,
            isCustomPrice = isCustomPrice,
            packageQuantity = packageQuantity?.toPlainString(),
            sortOrder = sortOrder,
            note = note.normalizeNullable(),
            barcode = barcode.normalizeNullable(),
            colorHex = colorHex.normalizeNullable(),
            code = code.normalizeNullable(),
            textColorHex = textColorHex.normalizeNullable(),
        )
        // A missing or zero id means a new item.
        if (id != null && id != 0L) {
            dao.updateItem(item)
        } else {
            dao.insertItem(item)
        }
    }

    suspend fun deleteItem(
        itemId: Long,
    ) {
        // Any order item still pointing at this item blocks the delete; the count and the delete
        // are separate DAO calls.
        if (dao.countOrderItemsByItem(itemId) > 0) {
            throw IllegalStateException("Izdelka, ki je ze uporabljen na racunu ali osnutku, ni dovoljeno izbrisati.")
        }

        dao.deleteItemById(itemId)
    }

    suspend fun saveCompanySettings(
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
        // With no stored row the defaults are used, so the first save creates the row; copy keeps
        // every field not set below, such as backofficeEmail.
        val currentSettings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Only device accounts, as judged from backofficeEmail, are locked to their tax number;
        // the stored value must equal the trimmed input, or require throws
        // IllegalArgumentException.
        require(
            !BackofficeDefaults.isDeviceAccount(currentSettings.backofficeEmail) ||
                currentSettings.companyTaxNumber == companyTaxNumber.trim(),
        ) { "Davcne stevilke aktivirane naprave ni mogoce spremeniti." }
        dao.insertBusinessSettings(
            currentSettings.copy(
                companyName = companyName.trim(),
                companyAddress = companyAddress.normalizeNullable(),
                companyCity = companyCity.normalizeNullable(),
                companyPostalCode = companyPostalCode.normalizeNullable(),
                companyTaxNumber = companyTaxNumber.trim(),
                pe1 = pe1.normalizeNullable(),
                pe2 = pe2.normalizeNullable(),
                isVatRegistered = isVatRegistered,
                storeName = storeName.normalizeNullable(),
            ),
        )
    }

    /*
     * Stores settings on top of PosDao. Each settings saver reads the
     * single business-settings row, or the defaults if there is none. It copies that row with trimmed
     * and normalized fields and writes the whole row back, so fields the saver does not touch keep
     * their stored values.
     */
    suspend fun saveFursSettings(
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
        tlsMode: String
    ) {
        // With no stored row, the saved row starts from the defaults, and every field not set
        // below keeps its default value.
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val normalizedPremiseType = premiseType.trim()
        // Address and cadastral data only apply to a fixed ("STALNI") premise.
        val isFixedPremise = normalizedPremiseType == "STALNI"
        val normalizedEnvironment = fursEnvironment.trim()
        dao.insertBusinessSettings(
            current.copy(
                businessPremiseId = businessPremiseId.trim(),
                electronicDeviceId = electronicDeviceId.trim(),
                premiseType = normalizedPremiseType,
                premiseStreet = normalizeNullable(premiseStreet).takeIf { isFixedPremise },
                premiseHouseNumber = normalizeNullable(premiseHouseNumber).takeIf { isFixedPremise },
                premiseCommunity = normalizeNullable(premiseCommunity).takeIf { isFixedPremise },
                premiseCity = normalizeNullable(premiseCity).takeIf { isFixedPremise },
                premisePostalCode = normalizeNullable(premisePostalCode).takeIf { isFixedPremise },
                cadastralMunicipality = normalizeNullable(cadastralMunicipality).takeIf { isFixedPremise },
                buildingNumber = normalizeNullable(buildingNumber).takeIf { isFixedPremise },
                buildingPartNumber = normalizeNullable(buildingPartNumber).takeIf { isFixedPremise },
                softwareSupplierTaxNumber = softwareSupplierTaxNumber.trim(),
                specialNotes = normalizeNullable(specialNotes),
                premiseValidFrom = normalizeNullable(premiseValidFrom),
                premiseClosedAt = normalizeNullable(premiseClosedAt),
                invoiceNumberingMode = invoiceNumberingMode.trim(),
                invoiceCounterStart = invoiceCounterStart,
                certificatePath = normalizeNullable(certificatePath),
                certificatePassword = normalizeNullable(certificatePassword),
                fursEnvironment = normalizedEnvironment,
                tlsMode = tlsMode.trim(),
                backofficeSyncEnabled = fursEnvironment.trim() == "PRODUCTION"
            )
        )
    }

    suspend fun saveOtherSettings(
        receiptPreviewBeforePrintEnabled: Boolean,
        receiptQrEnabled: Boolean,
        stornoEnabled: Boolean,
        autoFiscalRetryEnabled: Boolean,
        otherActionsButtonEnabled: Boolean,
        productGridColumns: Int,
        productGridRows: Int,
        backofficeSyncEnabled: Boolean,
        backofficeBaseUrl: String?,
        backofficeEmail: String?,
        backofficePassword: String?,
        appAccessPin: String?
    ) {
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Both require checks throw IllegalArgumentException before anything is written, so a
        // rejected URL or account leaves the stored settings unchanged.
        val normalizedBaseUrl = BackofficeDefaults.normalizeBaseUrl(backofficeBaseUrl)
        require(BackofficeDefaults.isSecureUrl(normalizedBaseUrl)) {
            "Povezava s pisarno mora uporabljati HTTPS."
        }
        require(!BackofficeDefaults.isSharedAdminAccount(backofficeEmail)) {
            "Za sinhronizacijo uporabi namenski racun naprave, ne administratorja."
        }
        // Sync is only allowed against the production FURS environment.
        val syncEnabled = current.fursEnvironment == "PRODUCTION" && backofficeSyncEnabled
        val normalizedEmail = normalizeNullable(backofficeEmail)
        // Blank email or password input is stored as null. It does not keep the earlier value,
        // unlike the PIN.
        val normalizedPassword = normalizeNullable(backofficePassword)
        // A blank PIN keeps the previously stored hash.
        val pinHash = appAccessPin
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { SeedData.hashPin(it) }
            ?: current.appAccessPinHash
        dao.insertBusinessSettings(
            current.copy(
                receiptPreviewBeforePrintEnabled = receiptPreviewBeforePrintEnabled,
                receiptQrEnabled = receiptQrEnabled,
                stornoEnabled = stornoEnabled,
                autoFiscalRetryEnabled = autoFiscalRetryEnabled,
                otherActionsButtonEnabled = otherActionsButtonEnabled,
                productGridColumns = productGridColumns,
                productGridRows = productGridRows,
                backofficeSyncEnabled = syncEnabled,
                backofficeBaseUrl = normalizedBaseUrl,
                backofficeEmail = normalizedEmail,
                backofficePassword = normalizedPassword,
                appAccessPinHash = pinHash
            )
        )
    }

    suspend fun saveFtpBackupSettings(
        ftpBackupHost: String,
        ftpBackupPort: Int,
        ftpBackupUsername: String,
        ftpBackupPassword: String,
        ftpBackupRootPath: String
    ) {
        val current = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // The port is stored exactly as given. The host, username, password and root path become
        // null when blank after trimming.
        dao.insertBusinessSettings(
            current.copy(
                ftpBackupHost = normalizeNullable(ftpBackupHost),
                ftpBackupPort = ftpBackupPort,
                ftpBackupUsername = normalizeNullable(ftpBackupUsername),
                ftpBackupPassword = normalizeNullable(ftpBackupPassword),
                ftpBackupRootPath = normalizeNullable(ftpBackupRootPath)
            )
        )
    }

    companion object {
        const val VIRTUAL_CASH_LOCATION_ID = -1L

        /**
         * An order whose attempt count reaches this limit is marked FAILED instead of RETRY_PENDING.
         */
        private const val MAX_FISCAL_ATTEMPTS = 5

        /**
         * Trims the value and maps an empty result to null. For example, "  " becomes null and " a
         * " becomes "a".
         */
        private fun normalizeNullable(value: String?): String? = value?.trim()?.ifEmpty { null }
    }

    /*
     * Persists card-terminal and printer settings and each cashier's draft order through PosDao,
     * converting between stored entities and domain draft lines. Decimal fields are stored as plain
     * strings and parsed back with toBigDecimal. loadDraft rebuilds lines from the user's open order.
     * replaceDraft rewrites that order's items wholesale: it creates the order on the first non-empty
     * save and deletes it once the draft is emptied.
     */
    suspend fun saveCardTerminalSettings(
        cardTerminalEnabled: Boolean,
        cardTerminalUseIntent: Boolean,
        cardTerminalAppPackage: String?,
        cardTerminalIpAddress: String?,
        cardTerminalPort: Int,
        cardTerminalUsername: String,
        cardTerminalPassword: String,
        cardTerminalPoiId: String?
    ) {
        // Card settings live in the business settings row, so the stored row is copied to keep its
        // other fields. When no row exists yet, the defaults are used as the base.
        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        dao.insertBusinessSettings(
            settings.copy(
                cardTerminalEnabled = cardTerminalEnabled,
                cardTerminalUseIntent = cardTerminalUseIntent,
                cardTerminalAppPackage = cardTerminalAppPackage.normalizeNullable(),
                cardTerminalIpAddress = cardTerminalIpAddress.normalizeNullable(),
                cardTerminalPort = cardTerminalPort,
                cardTerminalUsername = cardTerminalUsername.trim(),
                cardTerminalPassword = cardTerminalPassword.trim(),
                cardTerminalPoiId = cardTerminalPoiId.normalizeNullable()
            )
        )
    }

    /**
     * A new PrinterSettingsEntity is built on every call, so any field not passed here takes the
     * entity's default rather than its previously stored value.
     */
    suspend fun savePrinterSettings(
        printerMode: String,
        printerName: String,
        printerAddress: String?,
        printerPort: Int,
        lineWidth: Int,
        autoPrintEnabled: Boolean
    ) {
        dao.insertPrinterSettings(
            PrinterSettingsEntity(
                printerMode = printerMode.trim(),
                printerName = printerName.trim(),
                printerAddress = printerAddress.normalizeNullable(),
                printerPort = printerPort,
                lineWidth = lineWidth,
                autoPrintEnabled = autoPrintEnabled
            )
        )
    }

    suspend fun loadDraft(userId: Long): List<OrderLineDraft> {
        val order = dao.getOpenOrderForUser(userId) ?: return emptyList()
        // Tax rates are loaded once and keyed by id, so each line's lookup is a map access instead
        // of a query.
        val taxMap = dao.getTaxRates().associateBy { it.id }
        // Items are still fetched one query per line by getItemById below.
        val orderItems = dao.getOrderItems(order.id)

        // Lines whose item or tax rate no longer exists are skipped.
        return orderItems.mapNotNull { orderItem ->
            val itemEntity = dao.getItemById(orderItem.itemId) ?: return@mapNotNull null
            val tax = taxMap[itemEntity.taxRateId] ?: return@mapNotNull null
            OrderLineDraft(
                lineId = orderItem.id,
                item = itemEntity.toDomain(tax),
                quantity = orderItem.quantity,
                customPrice = orderItem.customPrice.toBigDecimal(),
                discountPercent = orderItem.discountPercent.toBigDecimal(),
                note = orderItem.note
            )
        }
    }

    suspend fun replaceDraft(user: PosUser, lines: List<OrderLineDraft>, customerId: Long? = null) {
        val existingOrder = dao.getOpenOrderForUser(user.id)
        // With no lines and no open order there is nothing to clear, so the method returns. With
        // lines, the open order is reused, or a new OPEN order is inserted
        // and its returned id is used.
        val orderId = if (lines.isEmpty()) {
            existingOrder?.id ?: return
        } else {
            existingOrder?.id ?: dao.insertOrder(
                OrderEntity(
                    userId = user.id,
                    openedAtEpochMillis = System.currentTimeMillis(),
                    status = "OPEN"
                )
            )
        }

        // Payments and items are removed before reinsertion, so the stored draft always mirrors
        // lines exactly rather than merging with them.
        dao.deletePaymentsByOrderId(orderId)
        dao.deleteOrderItemsByOrderId(orderId)
        // An empty draft removes the open order entirely.
        if (lines.isEmpty()) {
            // Reaching this point with no lines means the early return above found an existing
            // order, so its id is present here.
            existingOrder?.id?.let { dao.deleteOrderById(it) }
            return
        }

        dao.insertOrderItems(
            lines.map { line ->
                OrderItemEntity(
                    orderId = orderId,
                    itemId = line.item.id,
                    quantity = line.quantity,
                    customPrice = line.customPrice.toPlainString(),
                    discountPercent = line.discountPercent.toPlainString(),
                    note = line.note
                )
            }
        )
        // The customer is written on every save, so calling without customerId passes null.
        dao.setDraftCustomer(orderId, customerId)
    }

    /*
     * Closes a user's pending order into a receipt. checkout reads the draft lines, the open order,
     * settings, the customer and the payment methods through the DAO. It checks that the payments add
     * up to the order total, derives change and the next bill number, and builds the ClosedOrder. It
     * then hands the writes to checkoutWrites inside one Room transaction. Any failure before
     * that point throws or returns null without writing anything.
     */
    // Loads the pending draft and the open order, validates the payments and the cash tendered,
    // computes change and the next bill number, and saves the closed order inside a database transaction.
    suspend fun checkout(
        user: PosUser,
        payments: List<CheckoutPayment>,
        receivedCashAmount: BigDecimal?
    ): ClosedOrder? {
        val lines = loadDraft(user.id)
        // An empty draft returns null before the payment list is checked, so an empty basket with
        // no payments yields null rather than an error.
        if (lines.isEmpty()) return null
        if (payments.isEmpty()) error("Izbran ni noben nacin placila.")

        val entity = dao.getOpenOrderForUser(user.id) ?: return null
        val businessSettings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val customerSnapshot = entity.customerId
            ?.let { customerId -> dao.getCustomer(customerId)?.toDomain() }
            ?.toReceiptSnapshot()
        val totals = OrderMath.totals(OrderDraft(user = user, lines = lines))
        // Every payment's method is re-read by id, and one that no longer exists throws and stops
        // checkout.
        val normalizedPayments = payments.map { payment ->
            val method = dao.getPaymentMethodById(payment.methodId)?.toDomain()
                ?: error("Nacin placila ne obstaja vec.")
            OrderPayment(method = method, amount = payment.amount.scaleMoney())
        }

        val totalPayments = normalizedPayments
            .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
            .scaleMoney()

        // BigDecimal equality also compares scale, so both sides are scaled first, otherwise 10.5
        // and 10.50 would count as different.
        if (totalPayments != totals.total.scaleMoney()) {
            error("Vsota placil mora biti enaka znesku racuna.")
        }

        val cashAmount = normalizedPayments
            .filter { it.method.isCash }
            .fold(BigDecimal.ZERO) { acc, payment -> acc + payment.amount }
            .scaleMoney()
        val normalizedReceivedCash = receivedCashAmount?.scaleMoney()
        // Received cash counts only when there is a cash part and the amount exceeds that part:
        // cash 12.50 with 20.00 received keeps 20.00, while 12.50 or 10.00 received becomes null.
        val effectiveReceivedCashAmount = normalizedReceivedCash
            ?.takeIf { cashAmount > BigDecimal.ZERO && it > cashAmount }
        if (effectiveReceivedCashAmount != null && effectiveReceivedCashAmount < cashAmount) {
            error("Prejeta gotovina ne sme biti manjsa od gotovinskega dela placila.")
        }
        // Following the example above, 20.00 minus 12.50 gives 7.50 change, and a zero or negative
        // result is dropped to null.
        val changeAmount = effectiveReceivedCashAmount
            ?.subtract(cashAmount)
            ?.scaleMoney()
            ?.takeIf { it > BigDecimal.ZERO }

        // The counter start acts as a floor: with no closed bills and a start of 100 the number is
        // 101, and with a last bill of 150 it is 151.
        val billNumber = ((dao.getLastClosedBillNumber() ?: 0)
            .coerceAtLeast(businessSettings.invoiceCounterStart) + 1)
        // One timestamp feeds both the stored millis and the receipt Instant so the two always
        // match.
        val paidAt = System.currentTimeMillis()
        val sellerName = user.displayName
        val sellerTaxId = user.taxIdentificationNumber.normalizeNullable()
        val sellerOperatorCode = user.code.normalizeNullable()
        val sellerBusinessPremiseId = businessSettings.businessPremiseId.trim()
        val sellerElectronicDeviceId = businessSettings.electronicDeviceId.trim()
        // first() cannot throw here because an empty payment list was already rejected at the
        // start.
        val paymentMethod = normalizedPayments.first().method
        val paidAtInstant = Instant.ofEpochMilli(paidAt)
        val sellerSnapshot = businessSettings.toReceiptSellerSnapshot()
        val printerSettings = dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()

        val result = ClosedOrder(
            id = entity.id,
            billNumber = billNumber,
            cashier = user,
            cashierNameSnapshot = sellerName,
            cashierTaxNumberSnapshot = sellerTaxId,
            cashierCodeSnapshot = sellerOperatorCode,
            businessPremiseIdSnapshot = sellerBusinessPremiseId,
            electronicDeviceIdSnapshot = sellerElectronicDeviceId,
            paymentMethod = paymentMethod,
            payments = normalizedPayments,
            lines = lines,
            totals = totals,
            closedAt = paidAtInstant,
            sellerSnapshot = sellerSnapshot,
            receiptLineWidthSnapshot = printerSettings.lineWidth,
            receivedCashAmount = effectiveReceivedCashAmount,
            changeAmount = changeAmount,
            fiscalStatus = "PENDING",
            customerSnapshot = customerSnapshot
        )

        // Room's withTransaction commits all writes made in checkoutWrites together, or rolls
        // them all back if it throws.
        database.withTransaction {
            checkoutWrites(
                orderEntity = entity,
                closedAt = paidAt,
                billNumber = billNumber,
                user = user,
                settings = businessSettings,
                normalizedReceivedCash = effectiveReceivedCashAmount,
                changeAmount = changeAmount,
                closedOrder = result
            )
        }

        // The returned value is the object built before the transaction, not one re-read from the
        // database.
        return result
    }

    /*
     * Creates storno (reversal) receipts and tracks the fiscalization state of stored orders through
     * PosDao. stornoReceipt loads a closed order and rejects a reversal of a storno or a second storno
     * for the same order. It then builds a mirrored ClosedOrder with negated lines and payments and
     * stores it as a new order row. That row starts with pending fiscal and sync status. Fiscal
     * outcomes are later written back by markFiscalizationSuccess or markFiscalizationRetry, and
     * getOrdersReadyForFiscalRetry picks up the rows whose retry time has come.
     */
    /**
     * Returns the stored storno with its new row id. Throws IllegalStateException when the source
     * order cannot be loaded, is itself a storno, or already has a storno.
     */
    suspend fun stornoReceipt(orderId: Long): ClosedOrder {
        val sourceOrder = getClosedOrder(orderId)
            ?: throw IllegalStateException("Racuna ni bilo mogoce naloziti.")
        if (sourceOrder.isStorno) {
            throw IllegalStateException("Storno racuna ni mogoce ponovno stornirati.")
        }
        // This count check keeps at most one storno per original order.
        if (dao.countStornoForOrder(orderId) > 0) {
            throw IllegalStateException("Za ta racun storno ze obstaja.")
        }

        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Storno lines are new lines with the original quantities negated.
        val reversedLines = sourceOrder.lines.map { line ->
            line.copy(lineId = 0L, quantity = -line.quantity)
        }
        val totals = OrderMath.totals(
            OrderDraft(
                user = sourceOrder.cashier,
                lines = reversedLines
            )
        )
        // The bill number continues from whichever is higher, the configured start or the last
        // closed bill. For example, a start of 100 with last bill 42 gives 101, and a start of 0
        // with no bills gives 1.
        val nextBillNumber = maxOf(
            settings.invoiceCounterStart,
            dao.getLastClosedBillNumber() ?: 0
        ) + 1
        val stornoTimestamp = System.currentTimeMillis()
        // An order with no recorded payments gets one payment built from its payment method and
        // full total. This keeps the payments list non-empty, so payments.first() below always has
        // an element.
        val sourcePayments = sourceOrder.payments.ifEmpty {
            listOf(
                OrderPayment(
                    method = sourceOrder.paymentMethod,
                    amount = sourceOrder.totals.total
                )
            )
        }
        // Each payment is negated, so a 12.50 payment becomes -12.50.
        val payments = sourcePayments.map { payment ->
            payment.copy(amount = payment.amount.negate().scaleMoney())
        }
        val stornoOrder = ClosedOrder(
            id = 0,
            billNumber = nextBillNumber,
            cashier = sourceOrder.cashier,
            cashierNameSnapshot = sourceOrder.cashierNameSnapshot,
            cashierTaxNumberSnapshot = sourceOrder.cashierTaxNumberSnapshot,
            cashierCodeSnapshot = sourceOrder.cashierCodeSnapshot,
            businessPremiseIdSnapshot = settings.businessPremiseId.trim(),
            electronicDeviceIdSnapshot = settings.electronicDeviceId.trim(),
            paymentMethod = payments.first().method,
            payments = payments,
            lines = reversedLines,
            totals = totals,
            closedAt = Instant.ofEpochMilli(stornoTimestamp),
            sellerSnapshot = sourceOrder.sellerSnapshot ?: settings.toReceiptSellerSnapshot(),
            receiptLineWidthSnapshot = sourceOrder.receiptLineWidthSnapshot
                ?: (dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()).lineWidth,
            isStorno = true,
            stornoOfOrderId = sourceOrder.id,
            stornoOfBillNumber = sourceOrder.billNumber,
            stornoOfBusinessPremiseIdSnapshot = sourceOrder.businessPremiseIdSnapshot,
            stornoOfElectronicDeviceIdSnapshot = sourceOrder.electronicDeviceIdSnapshot,
            stornoOfClosedAt = sourceOrder.closedAt,
            fiscalStatus = "PENDING",
            customerSnapshot = sourceOrder.customerSnapshot
        )

        // The full storno, totals included, travels in the snapshot JSON. The fiscal attempt count
        // starts at zero.
        val entity = OrderEntity(
            status = "CLOSED",
            userId = sourceOrder.cashier.id,
            cashierNameSnapshot = sourceOrder.cashierNameSnapshot,
            cashierTaxNumberSnapshot = sourceOrder.cashierTaxNumberSnapshot,
            cashierCodeSnapshot = sourceOrder.cashierCodeSnapshot,
            businessPremiseIdSnapshot = settings.businessPremiseId.trim(),
            electronicDeviceIdSnapshot = settings.electronicDeviceId.trim(),
            openedAtEpochMillis = stornoTimestamp,
            closedAtEpochMillis = stornoTimestamp,
            billNumber = nextBillNumber,
            receiptSnapshotJson = ReceiptSnapshotCodec.encode(stornoOrder),
            stornoOfOrderId = sourceOrder.id,
            fiscalStatus = "PENDING",
            fiscalAttemptCount = 0,
            backofficeSyncStatus = "PENDING"
        )

        // stornoOrder was built with id 0, so the id returned by the insert is copied into the
        // result.
        val stornoId = dao.insertOrder(entity)
        return stornoOrder.copy(id = stornoId)

    }

    suspend fun saveFiscalization(orderId: Long, uniqueInvoiceId: String, protectiveId: String, protectiveIdCode: String) {
        markFiscalizationSuccess(orderId, uniqueInvoiceId, protectiveId, protectiveIdCode)
    }

    suspend fun markFiscalizationSuccess(orderId: Long, uniqueInvoiceId: String, protectiveId: String, protectiveIdCode: String) {
        dao.updateFiscalizationSuccess(
            orderId = orderId,
            uniqueInvoiceId = uniqueInvoiceId,
            protectiveId = protectiveId,
            protectiveIdCode = protectiveIdCode,
            lastAttemptAtEpochMillis = System.currentTimeMillis()
        )
    }

    /**
     * protectiveIdCode defaults to protectiveId, and a null keeps the stored value. A missing
     * order returns without any change. Example: a stored count of 3 gives attempt 4 and RETRY_PENDING,
     * while a count of 4 gives attempt 5 and FAILED. The next retry time is now plus
     * retryDelayMillis for that attempt.
     */
    suspend fun markFiscalizationRetry(orderId: Long, errorMessage: String, protectiveId: String? = null, protectiveIdCode: String? = protectiveId) {
        val entity = dao.getOrderById(orderId) ?: return
        val nextAttempt = entity.fiscalAttemptCount + 1
        val delayMillis = retryDelayMillis(nextAttempt)
        val nextStatus = if (nextAttempt >= MAX_FISCAL_ATTEMPTS) "FAILED" else "RETRY_PENDING"
        val now = System.currentTimeMillis()
        dao.updateFiscalRetryState(
            orderId = orderId,
            protectiveId = protectiveId ?: entity.protectiveId,
            protectiveIdCode = protectiveIdCode ?: entity.protectiveIdCode,
            fiscalStatus = nextStatus,
            fiscalError = errorMessage,
            fiscalAttemptCount = nextAttempt,
            lastAttemptAtEpochMillis = now,
            nextRetryAtEpochMillis = now + delayMillis
        )
    }

    /**
     * Rows for which buildClosedOrder returns null are dropped, so the list can be shorter than
     * limit.
     */
    suspend fun getOrdersReadyForFiscalRetry(limit: Int = 10, nowEpochMillis: Long = System.currentTimeMillis()): List<ClosedOrder> {
        return dao.getOrdersReadyForFiscalRetry(nowEpochMillis, limit)
            .mapNotNull { buildClosedOrder(it) }
    }

    /*
     * Reads closed orders through the DAO, builds each row into a ClosedOrder and, for receipt lists,
     * a ReceiptSummary with its copy count, and records backoffice sync outcomes. Rows for which
     * buildClosedOrder returns null are dropped, so lists can be shorter than the limit or row count.
     */

    /**
     * The limit caps the rows fetched, not the orders returned, since rows that fail to build are
     * skipped afterwards.
     */
    suspend fun getOrdersReadyForBackofficeSync(limit: Int = 25): List<ClosedOrder> {
        return dao.getOrdersReadyForBackofficeSync(limit)
            .mapNotNull { buildClosedOrder(it) }
    }

    suspend fun countOrdersReadyForBackofficeSync(): Int {
        return dao.countOrdersReadyForBackofficeSync()
    }

    /**
     * The sync time comes from the device clock at the moment of the call, in epoch milliseconds.
     */
    suspend fun markBackofficeSyncSuccess(orderId: Long) {
        dao.updateBackofficeSyncSuccess(
            orderId = orderId,
            lastSyncedAtEpochMillis = System.currentTimeMillis()
        )
        dao.updateBackofficeSyncStatus(orderId, BackofficeSyncStates.SYNCED)
    }

    /**
     * A null errorMessage is passed to the DAO unchanged.
     */
    suspend fun markBackofficeSyncFailure(orderId: Long, errorMessage: String?) {
        dao.updateBackofficeSyncFailure(
            orderId = orderId,
            errorMessage = errorMessage
        )
    }

    /**
     * Null means either that no row has this id or that the row could not be built into an order.
     */
    suspend fun getClosedOrder(orderId: Long): ClosedOrder? {
        val order = dao.getOrderById(orderId) ?: return null
        return buildClosedOrder(order)
    }

    suspend fun getRecentReceipts(limit: Int = 30): List<ReceiptSummary> {
        val orders = dao.getRecentClosedOrders(limit)
        // Copy counts are loaded in one batch for all fetched ids; an order missing from the map
        // gets a count of zero.
        val receiptCopyCountMap = loadReceiptCopyCountMap(orders.map { it.id })

        return orders.mapNotNull { entity ->
            buildClosedOrder(entity)?.let { order ->
                order.toReceiptSummary(
                    printedCopyCount = receiptCopyCountMap[order.id] ?: 0
                )
            }
        }
    }

    suspend fun getFilteredReceipts(
        invoiceNumber: Int?,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): List<ReceiptSummary> {
        val zoneId = ZoneId.of("Europe/Ljubljana")
        // A null date leaves its bound null. Local midnights come from Europe/Ljubljana, so when
        // fromDate equals toDate the range is that local day, from midnight up to but excluding
        // the next midnight, which can be 23 or 25 hours later around daylight-saving changes.
        val fromEpochMillis = fromDate?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()
        // Exclusive upper bound: start of the day after toDate
        val toEpochMillis = toDate?.plusDays(1)?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()

        val orders = dao.getFilteredClosedOrders(
            invoiceNumber = invoiceNumber,
            fromEpochMillis = fromEpochMillis,
            toEpochMillisExclusive = toEpochMillis
        )
        val receiptCopyCountMap = loadReceiptCopyCountMap(orders.map { it.id })

        return orders.mapNotNull { entity ->
            buildClosedOrder(entity)?.let { order ->
                order.toReceiptSummary(
                    printedCopyCount = receiptCopyCountMap[order.id] ?: 0
                )
            }
        }
    }

    suspend fun getFilteredClosedOrders(
        invoiceNumber: Int?,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): List<ClosedOrder> {
        val zoneId = ZoneId.of("Europe/Ljubljana")
        val fromEpochMillis = fromDate?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()
        // Exclusive upper bound: start of the day after toDate
        val toEpochMillis = toDate?.plusDays(1)?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()

        // Uses the same bounds as getFilteredReceipts, but returns full orders without copy
        // counts.
        return dao.getFilteredClosedOrders(
            invoiceNumber = invoiceNumber,
            fromEpochMillis = fromEpochMillis,
            toEpochMillisExclusive = toEpochMillis
        ).mapNotNull { entity ->
            buildClosedOrder(entity)
        }
    }

    /*
     * Rebuilds a closed order for display or printing from the database through the DAO. A decoded
     * receipt snapshot, when one is stored, supplies the cashier, lines, payments, totals, seller and
     * customer. Otherwise each of these is looked up live and the totals are recomputed. The order
     * row's own snapshot fields are then preferred over current cashier and business settings.
     */
    // Assembles a closed order from its stored entity, preferring the receipt snapshot
    // over live lookups of the cashier, lines, payments and totals.
    private suspend fun buildClosedOrder(order: OrderEntity): ClosedOrder? {
        // Orders without a close time are still open and yield null, as do orders whose cashier
        // comes neither from the snapshot nor from a stored user.
        val closedAtEpochMillis = order.closedAtEpochMillis ?: return null
        val receiptSnapshot = order.receiptSnapshotJson?.let { ReceiptSnapshotCodec.decode(it) }
        val cashier = receiptSnapshot?.cashier ?: dao.getUserById(order.userId)?.toDomain() ?: return null
        // Tax rates are loaded only when the live line lookup will run, once per call and keyed by
        // id, so no line needs its own query.
        val taxRatesById = if (receiptSnapshot == null) dao.getTaxRates().associateBy { it.id } else emptyMap()
        val lines = receiptSnapshot?.lines ?: dao.getOrderItems(order.id).mapNotNull { orderItem ->
            val item = dao.getItemById(orderItem.itemId)
            val taxRate = item?.let { taxRatesById[it.taxRateId] }
            // Lines whose item or tax rate no longer resolves are dropped silently. When there is
            // no snapshot, the totals below then cover only the remaining lines.
            if (item == null || taxRate == null) return@mapNotNull null
            OrderLineDraft(
                lineId = orderItem.id,
                item = item.toDomain(taxRate),
                quantity = orderItem.quantity,
                customPrice = BigDecimal(orderItem.customPrice),
                discountPercent = BigDecimal(orderItem.discountPercent),
                note = orderItem.note,
            )
        }
        // A payment whose code matches no stored method still appears, with a fallback method
        // built from that code.
        val payments = receiptSnapshot?.payments ?: dao.getPaymentsByOrderId(order.id).map { payment ->
            OrderPayment(
                method = dao.getPaymentMethodByCode(payment.paymentType)?.toDomain()
                    ?: fallbackPaymentMethod(payment.paymentType),
                amount = BigDecimal(payment.amount),
            )
        }
        // The first payment's method becomes the order's single method. With no payments, a
        // fallback for a fixed code is used.
        val paymentMethod = payments.firstOrNull()?.method ?: fallbackPaymentMethod("NEZNANO")
        val totals = receiptSnapshot?.totals ?: OrderMath.totals(OrderDraft(user = cashier, lines = lines))
        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val original = order.stornoOfOrderId?.let { dao.getOrderById(it) }
        // A missing bill number becomes 0. Blank name, premise and device snapshots fall back to
        // the current cashier and settings. For a storno whose original row is gone, isStorno
        // stays true while the original's bill number, ids and close time are null.
        return ClosedOrder(
            id = order.id,
            billNumber = order.billNumber ?: 0,
            cashier = cashier,
            cashierNameSnapshot = order.cashierNameSnapshot.ifBlank { cashier.displayName },
            cashierTaxNumberSnapshot = order.cashierTaxNumberSnapshot ?: cashier.taxIdentificationNumber,
            cashierCodeSnapshot = order.cashierCodeSnapshot ?: cashier.code,
            businessPremiseIdSnapshot = order.businessPremiseIdSnapshot.ifBlank { settings.businessPremiseId },
            electronicDeviceIdSnapshot = order.electronicDeviceIdSnapshot.ifBlank { settings.electronicDeviceId },
            paymentMethod = paymentMethod,
            payments = payments,
            lines = lines,
            totals = totals,
            closedAt = Instant.ofEpochMilli(closedAtEpochMillis),
            sellerSnapshot = receiptSnapshot?.seller,
            receiptLineWidthSnapshot = receiptSnapshot?.lineWidth,
            receivedCashAmount = order.cashReceivedAmount?.let { BigDecimal(it) },
            changeAmount = order.changeAmount?.let { BigDecimal(it) },
            uniqueInvoiceId = order.uniqueInvoiceId,
            protectiveId = order.protectiveId,
            protectiveIdCode = order.protectiveIdCode,
            isStorno = order.stornoOfOrderId != null,
            stornoOfOrderId = order.stornoOfOrderId,
            stornoOfBillNumber = original?.billNumber,
            stornoOfBusinessPremiseIdSnapshot = original?.businessPremiseIdSnapshot?.ifBlank { settings.businessPremiseId },
            stornoOfElectronicDeviceIdSnapshot = original?.electronicDeviceIdSnapshot?.ifBlank { settings.electronicDeviceId },
            stornoOfClosedAt = original?.closedAtEpochMillis?.let(Instant::ofEpochMilli),
            fiscalStatus = order.fiscalStatus,
            fiscalError = order.fiscalError,
            customerSnapshot = receiptSnapshot?.customer,
            backofficeSyncStatus = order.backofficeSyncStatus,
            backofficeSyncError = order.backofficeSyncError,
        )
    }

    /*
     * Wraps a PosDao with private helpers that turn business settings into a receipt seller snapshot,
     * fetch per-order receipt copy counts as a map, and pick a retry backoff delay.
     */

    private fun BusinessSettingsEntity.toReceiptSellerSnapshot(): ReceiptSellerSnapshot {
        // Each settings field is copied one to one into the snapshot.
        return ReceiptSellerSnapshot(
            companyName = companyName,
            companyAddress = companyAddress,
            companyCity = companyCity,
            companyPostalCode = companyPostalCode,
            companyTaxNumber = companyTaxNumber,
            invoiceNumberingMode = invoiceNumberingMode,
            storeName = storeName,
            isVatRegistered = isVatRegistered,
            pe1 = pe1,
            pe2 = pe2,
        )
    }

    private suspend fun loadReceiptCopyCountMap(orderIds: List<Long>): Map<Long, Int> {
        // An empty id list returns at once without querying the DAO.
        if (orderIds.isEmpty()) return emptyMap()
        val rows: List<ReceiptCopyCount> = dao.getReceiptCopyCounts(orderIds)
        // If two rows share an orderId the later one wins, and orders with no row are absent from
        // the map.
        return rows.associate { row -> row.orderId to row.copyCount }
    }

    // Backoff grows with each attempt and stays at six hours from the fifth attempt on.
    private fun retryDelayMillis(attemptCount: Int): Long {
        // Counts of zero or below also take the else branch, and attempt 3 waits 900,000 ms.
        return when (attemptCount) {
            1 -> 1 * 60_000L
            2 -> 5 * 60_000L
            3 -> 15 * 60_000L
            4 -> 60 * 60_000L
            else -> 6 * 60 * 60_000L
        }
    }

    /** Closes the order, then deletes its item and payment rows. */
    private suspend fun checkoutWrites(
        orderEntity: OrderEntity,
        closedAt: Long,
        billNumber: Int,
        user: PosUser,
        settings: BusinessSettingsEntity,
        normalizedReceivedCash: BigDecimal?,
        changeAmount: BigDecimal?,
        closedOrder: ClosedOrder,
    ) {
        // Amounts are stored with toPlainString, so a value like 1E+1 is written as "10", never in
        // exponent form. The receipt itself is kept as the snapshot JSON.
        dao.closeOrder(
            orderId = orderEntity.id,
            closedAtEpochMillis = closedAt,
            billNumber = billNumber,
            cashierNameSnapshot = user.displayName,
            cashierTaxNumberSnapshot = user.taxIdentificationNumber.normalizeNullable(),
            cashierCodeSnapshot = user.code.normalizeNullable(),
            businessPremiseIdSnapshot = settings.businessPremiseId.trim(),
            electronicDeviceIdSnapshot = settings.electronicDeviceId.trim(),
            cashReceivedAmount = normalizedReceivedCash?.toPlainString(),
            changeAmount = changeAmount?.toPlainString(),
            receiptSnapshotJson = ReceiptSnapshotCodec.encode(closedOrder),
        )
        // The closed order waits for fiscalization, so the retry query finds it until it is sent.
        dao.updateFiscalStatus(orderEntity.id, closedOrder.fiscalStatus)
        // These deletes run only after closeOrder returns; if it throws, the item and payment rows
        // stay.
        dao.deleteOrderItemsByOrderId(orderEntity.id)
        dao.deletePaymentsByOrderId(orderEntity.id)
    }
}

/**
 * Carries the PIN hash, never a plain PIN.
 */
private fun UserEntity.toDomain() = PosUser(
    id = id,
    firstName = firstName,
    lastName = lastName,
    pinHash = pinHash,
    email = email,
    phoneNumber = phoneNumber,
    taxIdentificationNumber = taxIdentificationNumber,
    isActive = isActive,
    canManageItems = canManageItems,
    isAdmin = isAdmin,
    code = code,
)

private fun CustomerEntity.toDomain() = PosCustomer(
    id = id,
    name = name,
    address = address,
    postalCode = postalCode,
    city = city,
    taxNumber = taxNumber,
    vatId = vatId,
    email = email,
    phone = phone,
    shortName = shortName,
    registrationNumber = registrationNumber,
    activityCode = activityCode,
    activityDescription = activityDescription,
    bankAccountsJson = bankAccountsJson,
    isVatRegistered = isVatRegistered,
    subjectType = subjectType,
    ddvGroupRole = ddvGroupRole,
    sourceDataJson = sourceDataJson,
    customerType = customerType,
)

/**
 * Copies only the name, address and tax identifiers onto the receipt. Email, phone, bank accounts
 * and source data are left off.
 */
internal fun PosCustomer.toReceiptSnapshot() = ReceiptCustomerSnapshot(
    name = name,
    shortName = shortName,
    address = address,
    postalCode = postalCode,
    city = city,
    taxNumber = taxNumber,
    vatId = vatId,
)

private fun CategoryEntity.toDomain() = PosCategory(
    id = id,
    name = name,
    sortOrder = sortOrder,
    colorHex = colorHex,
    code = code,
)

/**
 * ratePercent is stored as text and parsed with BigDecimal(String), so "9.50" keeps its exact
 * value and scale 2. A malformed value throws NumberFormatException instead of mapping.
 */
private fun TaxRateEntity.toDomain() = PosTaxRate(
    id = id,
    name = name,
    ratePercent = BigDecimal(ratePercent),
    taxTreatmentType = taxTreatmentType,
)

private fun PaymentMethodEntity.toDomain() = PosPaymentMethod(
    id = id,
    name = name,
    code = code,
    sortOrder = sortOrder,
    isActive = isActive,
    isCash = isCash,
)

/**
 * The tax rate is passed in rather than looked up, so the caller must supply the one matching this
 * item. Prices are parsed from text; a null purchase price or package quantity stays null.
 */
internal fun ItemEntity.toDomain(taxRate: TaxRateEntity) = PosItem(
    id = id,
    name = name,
    unit = unit,
    price = BigDecimal(price),
    purchasePrice = purchasePrice?.let { BigDecimal(it) },
    categoryId = categoryId,
    taxRate = taxRate.toDomain(),
    imagePath = imagePath,
    isActive = isActive,
    itemType = itemType,
    isVariableQuantity = isVariableQuantity,
    isCustomPrice = isCustomPrice,
    packageQuantity = packageQuantity?.let { BigDecimal(it) },
    sortOrder = sortOrder,
    note = note,
    barcode = barcode,
    colorHex = colorHex,
    code = code,
    textColorHex = textColorHex,
)

private fun BusinessSettingsEntity.toDomain() = BusinessSettings(
    companyName = companyName,
    companyAddress = companyAddress,
    companyCity = companyCity,
    companyPostalCode = companyPostalCode,
    companyTaxNumber = companyTaxNumber,
    pe1 = pe1,
    pe2 = pe2,
    isVatRegistered = isVatRegistered,
    businessPremiseId = businessPremiseId,
    electronicDeviceId = electronicDeviceId,
    premiseType = premiseType,
    premiseStreet = premiseStreet,
    premiseHouseNumber = premiseHouseNumber,
    premiseCommunity = premiseCommunity,
    premiseCity = premiseCity,
    premisePostalCode = premisePostalCode,
    cadastralMunicipality = cadastralMunicipality,
    buildingNumber = buildingNumber,
    buildingPartNumber = buildingPartNumber,
    softwareSupplierTaxNumber = softwareSupplierTaxNumber,
    specialNotes = specialNotes,
    premiseValidFrom = premiseValidFrom,
    premiseClosedAt = premiseClosedAt,
    invoiceNumberingMode = invoiceNumberingMode,
    invoiceCounterStart = invoiceCounterStart,
    certificatePath = certificatePath,
    certificatePassword = certificatePassword,
    fursEnvironment = fursEnvironment,
    tlsMode = tlsMode,
    receiptPreviewBeforePrintEnabled = receiptPreviewBeforePrintEnabled,
    receiptQrEnabled = receiptQrEnabled,
    stornoEnabled = stornoEnabled,
    autoFiscalRetryEnabled = autoFiscalRetryEnabled,
    otherActionsButtonEnabled = otherActionsButtonEnabled,
    productGridColumns = productGridColumns,
    productGridRows = productGridRows,
    ftpBackupHost = ftpBackupHost,
    ftpBackupPort = ftpBackupPort,
    ftpBackupUsername = ftpBackupUsername,
    ftpBackupPassword = ftpBackupPassword,
    ftpBackupRootPath = ftpBackupRootPath,
    backofficeSyncEnabled = backofficeSyncEnabled,
    backofficeBaseUrl = backofficeBaseUrl,
    backofficeEmail = backofficeEmail,
    backofficePassword = backofficePassword,
    appAccessPinHash = appAccessPinHash,
    cardTerminalUseIntent = cardTerminalUseIntent,
    cardTerminalAppPackage = cardTerminalAppPackage,
    cardTerminalEnabled = cardTerminalEnabled,
    cardTerminalIpAddress = cardTerminalIpAddress,
    cardTerminalPort = cardTerminalPort,
    cardTerminalUsername = cardTerminalUsername,
    cardTerminalPassword = cardTerminalPassword,
    cardTerminalPoiId = cardTerminalPoiId,
    companyShortName = companyShortName,
    companyRegistrationNumber = companyRegistrationNumber,
    companyVatId = companyVatId,
    companyActivityCode = companyActivityCode,
    companyActivityDescription = companyActivityDescription,
    companyBankAccountsJson = companyBankAccountsJson,
    storeName = storeName,
)

/**
 * Maps every printer field one to one; nothing is defaulted here, so a null address or port stays
 * null.
 */
private fun PrinterSettingsEntity.toDomain() = PrinterSettings(
    printerMode = printerMode,
    printerName = printerName,
    printerAddress = printerAddress,
    printerPort = printerPort,
    lineWidth = lineWidth,
    autoPrintEnabled = autoPrintEnabled,
)

/**
 * The app-access PIN is hashed on every call, so each call runs hashPin again. Fiscal environment
 * starts as TEST, and backoffice sync and the card terminal start disabled.
 */
internal fun defaultBusinessSettingsEntity(): BusinessSettingsEntity {
    val appAccessPinHash = SeedData.hashPin("1234")
    return BusinessSettingsEntity(
        companyName = "Demo podjetje d.o.o.",
        companyAddress = "Glavna cesta 1",
        companyCity = "Ljubljana",
        companyPostalCode = "1000",
        companyTaxNumber = "",
        pe1 = null,
        pe2 = null,
        isVatRegistered = true,
        businessPremiseId = "DEMOBP",
        electronicDeviceId = "POS1",
        premiseType = "STALNI",
        premiseStreet = "Glavna cesta",
        premiseHouseNumber = "1",
        premiseCommunity = "Ljubljana",
        premiseCity = "Ljubljana",
        premisePostalCode = "1000",
        cadastralMunicipality = null,
        buildingNumber = null,
        buildingPartNumber = null,
        softwareSupplierName = null,
        softwareSupplierTaxNumber = "",
        specialNotes = "",
        premiseValidFrom = null,
        premiseClosedAt = null,
        invoiceNumberingMode = "B",
        invoiceCounterStart = 0,
        certificatePath = null,
        certificatePassword = null,
        fursEnvironment = "TEST",
        tlsMode = "TLS_1_2",
        receiptPreviewBeforePrintEnabled = true,
        receiptQrEnabled = true,
        stornoEnabled = true,
        autoFiscalRetryEnabled = true,
        otherActionsButtonEnabled = true,
        productGridColumns = 3,
        productGridRows = 3,
        ftpBackupHost = "backup.example",
        ftpBackupPort = 6021,
        ftpBackupUsername = null,
        ftpBackupPassword = null,
        ftpBackupRootPath = "/",
        backofficeSyncEnabled = false,
        backofficeBaseUrl = BackofficeDefaults.BASE_URL,
        backofficeEmail = null,
        backofficePassword = null,
        appAccessPinHash = appAccessPinHash,
        cardTerminalEnabled = false,
        cardTerminalUseIntent = false,
        cardTerminalAppPackage = null,
        cardTerminalIpAddress = null,
        cardTerminalPort = 7500,
        cardTerminalUsername = "user",
        cardTerminalPassword = "pass",
        cardTerminalPoiId = null,
    )
}

/**
 * Starts in PREVIEW mode with auto-print off; 32 is the receipt line width in characters.
 */
internal fun defaultPrinterSettingsEntity(): PrinterSettingsEntity =
    PrinterSettingsEntity(
        printerMode = "PREVIEW",
        printerName = "Predogled",
        printerAddress = null,
        printerPort = 9100,
        lineWidth = 32,
        autoPrintEnabled = false,
    )

/**
 * Rates are written with two decimals so parsing keeps scale 2. The three 0.00 rates differ only
 * by treatment type. List order matches displayOrder.
 */
internal fun defaultTaxRateEntities(): List<TaxRateEntity> = listOf(
    TaxRateEntity(name = "22,00 Osnovna", ratePercent = "22.00", taxTreatmentType = "STANDARD"),
    TaxRateEntity(name = "9,50 Nizja", ratePercent = "9.50", taxTreatmentType = "REDUCED"),
    TaxRateEntity(name = "5,00 Posebna", ratePercent = "5.00", taxTreatmentType = "SPECIAL"),
    TaxRateEntity(name = "0,00 Oprosceno", ratePercent = "0.00", taxTreatmentType = "EXEMPT"),
    TaxRateEntity(name = "0,00 Neobdavceno", ratePercent = "0.00", taxTreatmentType = "NONTAXABLE"),
    TaxRateEntity(name = "0,00 Ostalo", ratePercent = "0.00", taxTreatmentType = "OTHER_TAX"),
)

/**
 * Trims, then turns an empty result into null: "  a " gives "a", "   " gives null.
 */
internal fun String?.normalizeNullable(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)

/**
 * A null receiver gives false. These are the three zero-rate treatments.
 */
internal fun String?.isFixedTaxTreatment(): Boolean =
    this in setOf("EXEMPT", "NONTAXABLE", "OTHER_TAX")

/**
 * Unknown treatment types get 6, so they sort after all known ones.
 */
internal fun String.displayOrder(): Int = when (this) {
    "STANDARD" -> 0
    "REDUCED" -> 1
    "SPECIAL" -> 2
    "EXEMPT" -> 3
    "NONTAXABLE" -> 4
    "OTHER_TAX" -> 5
    else -> 6
}

/**
 * Reads the premise, device and cashier values captured on the order, not the current settings.
 * The copy count comes from the caller because the order does not hold it.
 */
internal fun ClosedOrder.toReceiptSummary(printedCopyCount: Int): ReceiptSummary = ReceiptSummary(
    id = id,
    billNumber = billNumber,
    businessPremiseIdSnapshot = businessPremiseIdSnapshot,
    electronicDeviceIdSnapshot = electronicDeviceIdSnapshot,
    cashierName = cashierNameSnapshot,
    paymentMethodLabel = payments.paymentLabel(),
    amount = totals.total,
    closedAt = closedAt,
    isStorno = isStorno,
    stornoOfBillNumber = stornoOfBillNumber,
    fiscalStatus = fiscalStatus,
    fiscalError = fiscalError,
    printedCopyCount = printedCopyCount,
    backofficeSyncStatus = backofficeSyncStatus,
)

/**
 * Placeholder with id 0 and isActive false. The name repeats the code, so any label shows the raw
 * code.
 */
internal fun fallbackPaymentMethod(code: String): PosPaymentMethod = PosPaymentMethod(
    id = 0L,
    name = code,
    code = code,
    sortOrder = 0,
    isActive = false,
    isCash = false,
)

/**
 * Each method name appears once, in first-seen order. For example, two Cash payments and one Card
 * give "Cash + Card". With no payments the label is "Neznano".
 */
private fun List<OrderPayment>.paymentLabel(): String =
    map { it.method.name }.distinct().ifEmpty { listOf("Neznano") }.joinToString(" + ")

/**
 * Two decimals, ties away from zero: 2.005 becomes 2.01, 2.004 becomes 2.00, -2.005 becomes -2.01.
 */
@Suppress("MagicNumber")
internal fun BigDecimal.scaleMoney(): BigDecimal = setScale(2, RoundingMode.HALF_UP)
