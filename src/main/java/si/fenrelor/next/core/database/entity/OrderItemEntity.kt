/*
 * Maps one line of an order in Room, tying an order and an item by id with quantity, price,
 * discount and note.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The item_id column shares its name with the items table's key column.
 */
@Entity(tableName = "order_items")
data class OrderItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "order_id") val orderId: Long,
    @ColumnInfo(name = "item_id") val itemId: Long,
    val quantity: Int,
    val customPrice: String,
    val discountPercent: String,
    val note: String?,
)
