package si.fenrelor.next.core.database

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.model.BusinessSettings
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosTaxRate
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.PrinterSettings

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
        rows.map { it.toDomain() }
    }

    fun observeActivePaymentMethods(): Flow<List<PosPaymentMethod>> =
        dao.observeActivePaymentMethods().map { rows -> rows.map { it.toDomain() } }

    fun observeAllPaymentMethods(): Flow<List<PosPaymentMethod>> =
        dao.observeAllPaymentMethods().map { rows -> rows.map { it.toDomain() } }

    fun observeAllItems(): Flow<List<PosItem>> = dao.observeAllItems().map { rows ->
        rows.map { it.toDomain() }
    }

    fun observeItems(categoryId: Long): Flow<List<PosItem>> =
        dao.observeItemsByCategory(categoryId).map { rows -> rows.map { it.toDomain() } }

    /**
     * Emits null while no settings row exists. observePrinterSettings behaves the same way.
     */
    fun observeBusinessSettings(): Flow<BusinessSettings?> =
        dao.observeBusinessSettings().map { it?.toDomain() }

    fun observePrinterSettings(): Flow<PrinterSettings?> =
        dao.observePrinterSettings().map { it?.toDomain() }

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

}
