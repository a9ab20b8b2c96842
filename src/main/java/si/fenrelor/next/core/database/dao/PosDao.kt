/*
 * Declares the Room data-access interface for the point-of-sale database. It covers orders with
 * their line items, payments and receipt copies, plus the item and category catalogue, users,
 * customers, tax rates, payment methods and two single-row settings tables. Screens read through
 * Flow-returning queries, which Room re-emits when the queried tables change, while one-shot reads
 * and all writes are suspend functions. An order carries a status string such as DRAFT, OPEN or
 * CLOSED. Once closeOrder marks it CLOSED, the fiscal-retry and backoffice-sync queries select it,
 * and their update methods record each attempt.
 */
package si.fenrelor.next.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.CategoryEntity
import si.fenrelor.next.core.database.entity.CustomerEntity
import si.fenrelor.next.core.database.entity.ItemEntity
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.database.entity.OrderItemEntity
import si.fenrelor.next.core.database.entity.PaymentEntity
import si.fenrelor.next.core.database.entity.PaymentMethodEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.database.entity.ReceiptCopyCount
import si.fenrelor.next.core.database.entity.ReceiptCopyEntity
import si.fenrelor.next.core.database.entity.TaxRateEntity
import si.fenrelor.next.core.database.entity.UserEntity

/**
 * Room generates the implementation at build time: each annotated method becomes one SQL
 * statement, and resetDemoReceipts is the one default method that chains several.
 */
@Dao
interface PosDao {
    /**
     * Drafts and open tabs are excluded because the status must equal CLOSED exactly.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE status = 'CLOSED'")
    suspend fun countClosedOrders(): Int

    /**
     * Counts payment rows whose method carries the given code; a code that matches no method
     * yields 0.
     */
    @Query("SELECT COUNT(*) FROM payments JOIN payment_methods ON payments.method_id = payment_methods.payment_method_id WHERE payment_methods.method_code = :code")
    suspend fun countPaymentsByMethodCode(code: String): Int

    /**
     * Nulls every order-to-order storno link, so no order row still refers to another order when
     * orders are deleted.
     */
    @Query("UPDATE orders SET storno_for_order_id = NULL WHERE storno_for_order_id IS NOT NULL")
    suspend fun clearAllStornoReferences()

    @Query("DELETE FROM receipt_copies")
    suspend fun deleteAllReceiptCopies()

    @Query("DELETE FROM order_items")
    suspend fun deleteAllOrderItems()

    @Query("DELETE FROM payments")
    suspend fun deleteAllPayments()

    @Query("DELETE FROM orders")
    suspend fun deleteAllOrders()

    /**
     * Removes receipt data in a fixed order. Copies, line items and payments go first because they
     * refer to orders by order_id, then storno links between orders are cleared, and only then are
     * orders deleted. Catalogue, users, customers and settings are left untouched.
     */
    suspend fun resetDemoReceipts() {
        deleteAllReceiptCopies()
        deleteAllOrderItems()
        deleteAllPayments()
        clearAllStornoReferences()
        deleteAllOrders()
    }

    /**
     * Counts orders of every status, unlike countClosedOrders.
     */
    @Query("SELECT COUNT(*) FROM orders")
    suspend fun countOrdersTotal(): Int
    /**
     * Each filter is skipped when its argument is null, so three nulls return every closed order,
     * newest first. The date range is half-open: with from = 1000 and to = 2000, orders created at
     * 1000 through 1999 match, but one created at 2000 does not. The invoice filter compares
     * against bill_number.
     */
    @Query("SELECT * FROM orders WHERE status = 'CLOSED' AND (:invoiceNumber IS NULL OR bill_number = :invoiceNumber) AND (:fromEpochMillis IS NULL OR created_at >= :fromEpochMillis) AND (:toEpochMillisExclusive IS NULL OR created_at < :toEpochMillisExclusive) ORDER BY created_at DESC")
    suspend fun getFilteredClosedOrders(invoiceNumber: Int?, fromEpochMillis: Long?, toEpochMillisExclusive: Long?): List<OrderEntity>

    @Query("SELECT * FROM order_items WHERE order_id = :orderId")
    suspend fun getOrderItems(orderId: Long): List<OrderItemEntity>

    @Query("SELECT * FROM payments WHERE order_id = :orderId")
    suspend fun getPaymentsByOrderId(orderId: Long): List<PaymentEntity>

    /**
     * Returns the oldest OPEN or OPEN_DOCUMENT order for this user, or null. If several are open,
     * only the earliest created comes back.
     */
    @Query("SELECT * FROM orders WHERE status IN ('OPEN','OPEN_DOCUMENT') AND user_id = :userId ORDER BY created_at ASC LIMIT 1")
    suspend fun getOpenOrderForUser(userId: Long): OrderEntity?

    @Query("SELECT * FROM orders WHERE status = 'CLOSED' AND backoffice_sync_at IS NULL ORDER BY created_at ASC LIMIT :limit")
    suspend fun getOrdersReadyForBackofficeSync(limit: Int): List<OrderEntity>

    /**
     * Uses the same condition as getOrdersReadyForBackofficeSync without the limit, so it gives
     * the whole backlog while that method returns one batch.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE status = 'CLOSED' AND backoffice_sync_at IS NULL")
    suspend fun countOrdersReadyForBackofficeSync(): Int

    /**
     * Selects closed orders in one of five unfinished fiscal states whose retry time has come; a
     * null fiscal_next_retry_at counts as due at once. With now = 5000, an order scheduled for
     * 5000 is returned and one for 5001 waits. Oldest orders come first, capped at limit.
     */
    @Query("SELECT * FROM orders WHERE status = 'CLOSED' AND fiscal_status IN ('FAILED','CONFIRM_REQUIRED','OFFLINE_PENDING','RETRY_PENDING','PENDING') AND (fiscal_next_retry_at IS NULL OR fiscal_next_retry_at <= :nowEpochMillis) ORDER BY created_at ASC LIMIT :limit")
    suspend fun getOrdersReadyForFiscalRetry(nowEpochMillis: Long, limit: Int): List<OrderEntity>

    @Query("SELECT * FROM orders WHERE order_id = :orderId LIMIT 1")
    suspend fun getOrderById(orderId: Long): OrderEntity?

    @Query("SELECT COUNT(*) FROM orders WHERE storno_for_order_id = :orderId")
    suspend fun countStornoForOrder(orderId: Long): Int

    // Items
    @Query("SELECT * FROM items WHERE is_active = 1 ORDER BY name ASC")
    fun observeAllItems(): Flow<List<ItemEntity>>
    /**
     * Inactive items stay hidden; sort_order decides placement and name only breaks ties.
     */
    @Query("SELECT * FROM items WHERE category_id = :categoryId AND is_active = 1 ORDER BY sort_order ASC, name ASC")
    fun observeItemsByCategory(categoryId: Long): Flow<List<ItemEntity>>
    /**
     * Room's default conflict strategy aborts the insert on a key clash; the returned Long is the
     * new row id.
     */
    @Insert
    suspend fun insertItem(item: ItemEntity): Long
    /**
     * Room matches the row by the entity's primary key; an entity whose key is not in the table
     * changes nothing.
     */
    @Update
    suspend fun updateItem(item: ItemEntity)
    @Query("DELETE FROM items")
    suspend fun deleteAllItems()
    @Query("DELETE FROM items WHERE item_id = :itemId")
    suspend fun deleteItemById(itemId: Long)
    @Query("SELECT * FROM items WHERE item_id = :itemId LIMIT 1")
    suspend fun getItemById(itemId: Long): ItemEntity?
    @Query("SELECT COUNT(*) FROM order_items WHERE item_id = :itemId")
    suspend fun countOrderItemsByItem(itemId: Long): Int

    // Categories
    @Query("SELECT * FROM categories WHERE is_active = 1 ORDER BY sort_order ASC, name ASC")
    fun observeCategories(): Flow<List<CategoryEntity>>
    @Insert
    suspend fun insertCategory(category: CategoryEntity): Long
    @Update
    suspend fun updateCategory(category: CategoryEntity)
    @Query("DELETE FROM categories")
    suspend fun deleteAllCategories()
    @Query("DELETE FROM categories WHERE category_id = :categoryId")
    suspend fun deleteCategoryById(categoryId: Long)
    /**
     * Has no is_active filter, so inactive items are counted as well, unlike
     * observeItemsByCategory.
     */
    @Query("SELECT COUNT(*) FROM items WHERE category_id = :categoryId")
    suspend fun countItemsByCategory(categoryId: Long): Int
    // Orders
    @Insert
    suspend fun insertOrder(order: OrderEntity): Long

    /**
     * Counts orders of any status created by this user.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE user_id = :userId")
    suspend fun countOrdersByUser(userId: Long): Int

    @Query("DELETE FROM order_items WHERE order_id = :orderId")
    suspend fun deleteOrderItemsByOrderId(orderId: Long)

    /**
     * Touches only the orders table; deleteOrderItemsByOrderId and deletePaymentsByOrderId remove
     * that order's rows in the other tables.
     */
    @Query("DELETE FROM orders WHERE order_id = :orderId")
    suspend fun deleteOrderById(orderId: Long)
    // Payments
    @Insert
    suspend fun insertPayment(payment: PaymentEntity): Long

    @Query("DELETE FROM payments WHERE order_id = :orderId")
    suspend fun deletePaymentsByOrderId(orderId: Long)

    // ReceiptCopy
    @Insert
    suspend fun insertReceiptCopy(receiptCopy: ReceiptCopyEntity): Long

    /**
     * Returns one row per order that has at least one copy. Orders with none are absent rather
     * than reported as 0, so callers need a default. For ids [4, 7] with two copies of order 4
     * only, the result is the single row (4, 2).
     */
    @Query("SELECT order_id AS orderId, COUNT(*) AS copyCount FROM receipt_copies WHERE order_id IN (:orderIds) GROUP BY order_id")
    suspend fun getReceiptCopyCounts(orderIds: List<Long>): List<ReceiptCopyCount>

    @Query("SELECT COUNT(*) FROM receipt_copies WHERE order_id = :orderId")
    suspend fun countReceiptCopies(orderId: Long): Int

    @Insert
    suspend fun insertOrderItems(items: List<OrderItemEntity>)

    /**
     * Only a DRAFT or OPEN order takes the customer; for any other status, OPEN_DOCUMENT and
     * CLOSED included, no row matches and nothing changes. Passing null clears the customer.
     */
    @Query("UPDATE orders SET customer_id_snapshot = :customerId WHERE order_id = :orderId AND status IN ('DRAFT','OPEN')")
    suspend fun setDraftCustomer(orderId: Long, customerId: Long?)

    /**
     * Records the error without touching backoffice_sync_at, so the order stays in the sync
     * backlog; orders that are not CLOSED are ignored.
     */
    @Query("UPDATE orders SET last_backoffice_sync_error = :errorMessage WHERE order_id = :orderId AND status = 'CLOSED'")
    suspend fun updateBackofficeSyncFailure(orderId: Long, errorMessage: String?)

    /**
     * Setting backoffice_sync_at removes the order from the two ready-for-sync queries, and the
     * stored error is cleared in the same statement.
     */
    @Query("UPDATE orders SET backoffice_sync_at = :lastSyncedAtEpochMillis, last_backoffice_sync_error = NULL WHERE order_id = :orderId AND status = 'CLOSED'")
    suspend fun updateBackofficeSyncSuccess(orderId: Long, lastSyncedAtEpochMillis: Long)

    /**
     * Unlike the two sync updates above, there is no status guard, so an order of any status is
     * written.
     */
    @Query("UPDATE orders SET backoffice_sync_status = :backofficeSyncStatus WHERE order_id = :orderId")
    suspend fun updateBackofficeSyncStatus(orderId: Long, backofficeSyncStatus: String)

    /**
     * Sets only the status; error, attempt count and retry time stay as stored. Whether
     * getOrdersReadyForFiscalRetry selects the order again therefore depends on the new status and
     * the existing retry time.
     */
    @Query("UPDATE orders SET fiscal_status = :fiscalStatus WHERE order_id = :orderId")
    suspend fun updateFiscalStatus(orderId: Long, fiscalStatus: String)

    // Users
    @Query("SELECT * FROM users ORDER BY name ASC")
    fun observeAllUsers(): Flow<List<UserEntity>>
    
    /**
     * observeAllUsers above also includes inactive users; this one filters them out.
     */
    @Query("SELECT * FROM users WHERE is_active = 1 ORDER BY name ASC")
    fun observeActiveUsers(): Flow<List<UserEntity>>
    
    /**
     * Returns every user, active or not, for writing out a backup; insertUsers restores such a
     * list.
     */
    @Query("SELECT * FROM users ORDER BY name ASC")
    suspend fun getAllUsersForBackup(): List<UserEntity>
    
    @Query("SELECT * FROM users WHERE user_id = :userId LIMIT 1")
    suspend fun getUserById(userId: Long): UserEntity?
    
    @Insert
    suspend fun insertUser(user: UserEntity): Long
    @Insert
    suspend fun insertUsers(users: List<UserEntity>)
    
    @Update
    suspend fun updateUser(user: UserEntity)
    
    @Query("DELETE FROM users WHERE user_id = :userId")
    suspend fun deleteUserById(userId: Long)
    
    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()
    
    /**
     * Counts by role alone, so inactive admins are included.
     */
    @Query("SELECT COUNT(*) FROM users WHERE role = 'ADMIN'")
    suspend fun countAdminUsers(): Int

    @Query("SELECT COUNT(*) FROM users")
    suspend fun userCount(): Int

    /**
     * MAX over no rows gives SQL NULL, hence the nullable Int when no order has been closed yet.
     */
    @Query("SELECT MAX(bill_number) FROM orders WHERE status= 'CLOSED'")
    suspend fun getLastClosedBillNumber(): Int?

    // Business profile
    @Query("SELECT * FROM business_settings WHERE id = 1")
    fun observeBusinessSettings(): Flow<BusinessSettingsEntity?>
    
    /**
     * Business settings live in one row with id 1, and null means nothing has been saved.
     * insertBusinessSettings uses REPLACE, so saving again overwrites that row instead of failing.
     */
    @Query("SELECT * FROM business_settings WHERE id = 1")
    suspend fun getBusinessSettings(): BusinessSettingsEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBusinessSettings(settings: BusinessSettingsEntity)
    
    @Query("DELETE FROM business_settings WHERE id = 1")
    suspend fun deleteBusinessSettings()
    
    // Customers
    @Query("SELECT * FROM customers ORDER BY full_name ASC")
    fun observeCustomers(): Flow<List<CustomerEntity>>
    /**
     * Same query as getAllCustomersForBackup below; both return every customer by full name.
     */
    @Query("SELECT * FROM customers ORDER BY full_name ASC")
    suspend fun getCustomers(): List<CustomerEntity>
    @Insert
    suspend fun insertCustomer(customer: CustomerEntity): Long
    @Update
    suspend fun updateCustomer(customer: CustomerEntity)
    @Query("DELETE FROM customers WHERE customer_id = :id")
    suspend fun deleteCustomer(id: Long)
    @Query("SELECT * FROM customers WHERE customer_id = :id LIMIT 1")
    suspend fun getCustomer(id: Long): CustomerEntity?
    
    @Query("SELECT * FROM customers ORDER BY full_name ASC")
    suspend fun getAllCustomersForBackup(): List<CustomerEntity>
    @Insert
    suspend fun insertCustomers(customers: List<CustomerEntity>)
    @Query("DELETE FROM customers")
    suspend fun deleteAllCustomers()

    // Tax rates
    @Query("SELECT * FROM tax_rates WHERE active = 1")
    fun observeTaxRates(): Flow<List<TaxRateEntity>>
    
    /**
     * Returns only active rates; getAllTaxRatesForBackup below also reads inactive ones.
     */
    @Query("SELECT * FROM tax_rates WHERE active = 1")
    suspend fun getTaxRates(): List<TaxRateEntity>
    
    @Query("SELECT * FROM tax_rates")
    suspend fun getAllTaxRatesForBackup(): List<TaxRateEntity>
    @Insert
    suspend fun insertTaxRate(taxRate: TaxRateEntity): Long
    @Insert
    suspend fun insertTaxRates(taxRates: List<TaxRateEntity>)
    @Update
    suspend fun updateTaxRate(taxRate: TaxRateEntity)
    @Query("DELETE FROM tax_rates WHERE tax_rate_id = :taxRateId")
    suspend fun deleteTaxRateById(taxRateId: Long)
    @Query("DELETE FROM tax_rates")
    suspend fun deleteAllTaxRates()
    /**
     * Counts inactive items too, since there is no is_active filter.
     */
    @Query("SELECT COUNT(*) FROM items WHERE tax_rate_id = :taxRateId")
    suspend fun countItemsByTaxRate(taxRateId: Long): Int

        // Payment methods
        @Query("SELECT * FROM payment_methods WHERE active = 1")
        fun observeActivePaymentMethods(): Flow<List<PaymentMethodEntity>>
        
        /**
         * Includes inactive methods, unlike observeActivePaymentMethods.
         */
        @Query("SELECT * FROM payment_methods ORDER BY name ASC")
        fun observeAllPaymentMethods(): Flow<List<PaymentMethodEntity>>
        
        @Query("SELECT * FROM payment_methods ORDER BY name ASC")
        suspend fun getAllPaymentMethodsForBackup(): List<PaymentMethodEntity>
        
        @Query("SELECT * FROM payment_methods WHERE payment_method_id = :paymentMethodId LIMIT 1")
        suspend fun getPaymentMethodById(paymentMethodId: Long): PaymentMethodEntity?
        
        @Query("SELECT * FROM payment_methods WHERE method_code = :code LIMIT 1")
        suspend fun getPaymentMethodByCode(code: String): PaymentMethodEntity?
        @Insert
        suspend fun insertPaymentMethod(paymentMethod: PaymentMethodEntity): Long
        @Insert
        suspend fun insertPaymentMethods(paymentMethods: List<PaymentMethodEntity>)
        @Update
        suspend fun updatePaymentMethod(paymentMethod: PaymentMethodEntity)
        @Query("DELETE FROM payment_methods WHERE payment_method_id = :paymentMethodId")
        suspend fun deletePaymentMethodById(paymentMethodId: Long)
        @Query("DELETE FROM payment_methods")
        suspend fun deleteAllPaymentMethods()

        /**
         * Follows the same single-row pattern as business settings: id 1, replaced on insert, null
         * until saved.
         */
        @Query("SELECT * FROM printer_settings WHERE id = 1")
        fun observePrinterSettings(): Flow<PrinterSettingsEntity?>
        
        @Query("SELECT * FROM printer_settings WHERE id = 1")
        suspend fun getPrinterSettings(): PrinterSettingsEntity?
        
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        suspend fun insertPrinterSettings(settings: PrinterSettingsEntity)
        
        @Query("DELETE FROM printer_settings WHERE id = 1")
        suspend fun deletePrinterSettings()

        // Get recent closed orders
        @Query("SELECT * FROM orders WHERE status = 'CLOSED' ORDER BY created_at DESC LIMIT :limit")
        suspend fun getRecentClosedOrders(limit: Int): List<OrderEntity>
        
        // Get all categories for backup
        @Query("SELECT * FROM categories ORDER BY sort_order ASC")
        suspend fun getAllCategoriesForBackup(): List<CategoryEntity>
        
        // Get all items for backup
        @Query("SELECT * FROM items ORDER BY sort_order ASC, name ASC")
        suspend fun getAllItemsForBackup(): List<ItemEntity>
        
        // Insert categories
        @Insert
        suspend fun insertCategories(categories: List<CategoryEntity>)
        
        // Insert items
        @Insert
        suspend fun insertItems(items: List<ItemEntity>)

        // Closes the order and stores the cashier, premise and receipt snapshots
        @Query("""
            UPDATE orders SET bill_number = :billNumber,
                closed_at = :closedAtEpochMillis,
                cashier_name_snapshot = :cashierNameSnapshot,
                cashier_tax_number_snapshot = :cashierTaxNumberSnapshot,
                cashier_code_snapshot = :cashierCodeSnapshot,
                business_premises_id_snapshot = :businessPremiseIdSnapshot,
                electronic_device_id_snapshot = :electronicDeviceIdSnapshot,
                cash_received = :cashReceivedAmount,
                change_given = :changeAmount,
                receipt_snapshot_json = :receiptSnapshotJson,
                status = 'CLOSED'
            WHERE order_id = :orderId
        """)
    /**
     * The WHERE clause checks only order_id, so any earlier status is overwritten with CLOSED, and
     * a bill number already set would be replaced. Fiscal columns are not touched here. Cash
     * amounts are stored as the given strings. After this call the order counts toward
     * getLastClosedBillNumber and the sync and retry queries.
     */
    suspend fun closeOrder(orderId: Long, closedAtEpochMillis: Long, billNumber: Int, cashierNameSnapshot: String?, cashierTaxNumberSnapshot: String?, cashierCodeSnapshot: String?, businessPremiseIdSnapshot: String?, electronicDeviceIdSnapshot: String?, cashReceivedAmount: String?, changeAmount: String?, receiptSnapshotJson: String?)

        /**
         * Marks the order FISCALIZED and clears both the error and the next retry time. FISCALIZED
         * is not among the statuses getOrdersReadyForFiscalRetry selects, so the order drops out
         * of retries. The attempt count is left as stored.
         */
        @Query("""
            UPDATE orders SET unique_invoice_id = :uniqueInvoiceId,
                protective_id = :protectiveId,
                protective_id_code = :protectiveIdCode,
                fiscal_status = 'FISCALIZED',
                fiscal_error = NULL,
                fiscal_last_attempt_at = :lastAttemptAtEpochMillis,
                fiscal_next_retry_at = NULL
            WHERE order_id = :orderId
        """)
        suspend fun updateFiscalizationSuccess(orderId: Long, uniqueInvoiceId: String, protectiveId: String, protectiveIdCode: String, lastAttemptAtEpochMillis: Long)

        /**
         * Writes the whole retry state supplied by the caller, including the attempt count, which
         * this statement does not increment. With a retryable fiscalStatus, a last attempt at
         * 10000 and a next retry at 70000, getOrdersReadyForFiscalRetry skips the order until now
         * reaches 70000. Null protective ids overwrite any stored ones.
         */
        @Query("""
            UPDATE orders SET protective_id = :protectiveId,
                protective_id_code = :protectiveIdCode,
                fiscal_status = :fiscalStatus,
                fiscal_error = :fiscalError,
                fiscal_attempt_count = :fiscalAttemptCount,
                fiscal_last_attempt_at = :lastAttemptAtEpochMillis,
                fiscal_next_retry_at = :nextRetryAtEpochMillis
            WHERE order_id = :orderId
        """)
        suspend fun updateFiscalRetryState(orderId: Long, protectiveId: String?, protectiveIdCode: String?, fiscalStatus: String, fiscalError: String?, fiscalAttemptCount: Int, lastAttemptAtEpochMillis: Long, nextRetryAtEpochMillis: Long)
    }
