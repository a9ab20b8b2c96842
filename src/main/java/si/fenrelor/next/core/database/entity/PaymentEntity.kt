/*
 * Maps one payment recorded against an order, keeping its amount as a string.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * methodId defaults to null, so a payment can be stored without a payment method.
 */
@Entity(tableName = "payments")
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "order_id") val orderId: Long,
    val paymentType: String,
    val amount: String,
    @ColumnInfo(name = "method_id") val methodId: Long? = null,
)
