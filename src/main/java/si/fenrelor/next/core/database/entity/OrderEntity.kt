/*
 * Defines the Room "orders" table, one row per order. Cashier, premises and device values are
 * copied into snapshot columns, so later changes elsewhere do not alter the stored order. Fiscal
 * and back-office progress are tracked in status, error, attempt and timestamp columns, and a
 * finished receipt can be kept as JSON. Money amounts and the discount are stored as strings, so
 * any arithmetic needs a parse first. An order can point at another order through
 * storno_for_order_id; no foreign key covers that column, so the database does not check that the
 * target exists.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "orders",
    foreignKeys = [
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = ["user_id"],
            childColumns = ["user_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = CustomerEntity::class,
            parentColumns = ["customer_id"],
            childColumns = ["customer_id_snapshot"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [
        Index(value = ["user_id"]),
        Index(value = ["customer_id_snapshot"]),
        Index(value = ["storno_for_order_id"]),
        Index(value = ["backoffice_sync_status"])
    ]
)
/**
 * Inserting with id 0 lets Room assign the key. The fiscal and back-office status columns start
 * as "DRAFT"; the order status has no default.
 */
data class OrderEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "order_id") val id: Long = 0,
    @ColumnInfo(name = "status") val status: String,
    @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "cashier_name_snapshot") val cashierNameSnapshot: String = "",
    @ColumnInfo(name = "cashier_tax_number_snapshot") val cashierTaxNumberSnapshot: String? = null,
    @ColumnInfo(name = "cashier_code_snapshot") val cashierCodeSnapshot: String? = null,
    @ColumnInfo(name = "business_premises_id_snapshot") val businessPremiseIdSnapshot: String = "",
    @ColumnInfo(name = "electronic_device_id_snapshot") val electronicDeviceIdSnapshot: String = "",
    @ColumnInfo(name = "created_at") val openedAtEpochMillis: Long,
    @ColumnInfo(name = "closed_at") val closedAtEpochMillis: Long? = null,
    val tableName: String? = null,
    @ColumnInfo(name = "bill_number") val billNumber: Int? = null,
    val discountPercent: String = "0",
    @ColumnInfo(name = "unique_invoice_id") val uniqueInvoiceId: String? = null,
    @ColumnInfo(name = "protective_id") val protectiveId: String? = null,
    @ColumnInfo(name = "protective_id_code") val protectiveIdCode: String? = null,
    @ColumnInfo(name = "storno_for_order_id") val stornoOfOrderId: Long? = null,
    @ColumnInfo(name = "cash_received") val cashReceivedAmount: String? = null,
    @ColumnInfo(name = "change_given") val changeAmount: String? = null,
    @ColumnInfo(name = "fiscal_status") val fiscalStatus: String = "DRAFT",
    @ColumnInfo(name = "fiscal_error") val fiscalError: String? = null,
    @ColumnInfo(name = "fiscal_attempt_count") val fiscalAttemptCount: Int = 0,
    @ColumnInfo(name = "fiscal_last_attempt_at") val fiscalLastAttemptAtEpochMillis: Long? = null,
    @ColumnInfo(name = "fiscal_next_retry_at") val fiscalNextRetryAtEpochMillis: Long? = null,
    @ColumnInfo(name = "backoffice_sync_status") val backofficeSyncStatus: String = "DRAFT",
    @ColumnInfo(name = "last_backoffice_sync_error") val backofficeSyncError: String? = null,
    @ColumnInfo(name = "backoffice_sync_at") val backofficeLastSyncedAtEpochMillis: Long? = null,
    @ColumnInfo(name = "receipt_snapshot_json") val receiptSnapshotJson: String? = null,
    @ColumnInfo(name = "customer_id_snapshot") val customerId: Long? = null,
)
