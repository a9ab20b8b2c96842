package si.fenrelor.next.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a user also deletes all of that user's orders, while deleting a customer keeps its
 * orders and clears customerId. stornoOfOrderId is indexed but has no foreign key, so nothing is
 * checked or changed when the referenced order is deleted.
 */
@Entity(
    tableName = "orders",
    foreignKeys = [
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = ["id"],
            childColumns = ["userId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = CustomerEntity::class,
            parentColumns = ["id"],
            childColumns = ["customerId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [
        Index(value = ["userId"]),
        Index(value = ["customerId"]),
        Index(value = ["stornoOfOrderId"]),
        Index(value = ["backofficeSyncStatus"])
    ]
)
/**
 * Inserting with id 0 lets Room assign the key. Both status columns start as "DRAFT".
 */
data class OrderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val cashierNameSnapshot: String = "",
    val cashierTaxNumberSnapshot: String? = null,
    val cashierCodeSnapshot: String? = null,
    val businessPremiseIdSnapshot: String = "",
    val electronicDeviceIdSnapshot: String = "",
    val openedAtEpochMillis: Long,
    val closedAtEpochMillis: Long?,
    val tableName: String?,
    val billNumber: Int?,
    val discountPercent: String,
    val uniqueInvoiceId: String?,
    val protectiveId: String?,
    val protectiveIdCode: String?,
    val stornoOfOrderId: Long?,
    val cashReceivedAmount: String?,
    val changeAmount: String?,
    val fiscalStatus: String = "DRAFT",
    val fiscalError: String?,
    val fiscalAttemptCount: Int = 0,
    val fiscalLastAttemptAtEpochMillis: Long?,
    val fiscalNextRetryAtEpochMillis: Long?,
    val backofficeSyncStatus: String = "DRAFT",
    val backofficeSyncError: String?,
    val backofficeLastSyncedAtEpochMillis: Long?,
    val receiptSnapshotJson: String? = null,
    val customerId: Long? = null,
)
