/*
 * Maps one Room row describing a payment method, with a display order and active and cash flags.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Here sortOrder keeps its property name as its column, unlike sort_order in items.
 */
@Entity(tableName = "payment_methods")
data class PaymentMethodEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "payment_method_id") val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "method_code") val code: String,
    val sortOrder: Int,
    @ColumnInfo(name = "active") val isActive: Boolean,
    val isCash: Boolean,
)
