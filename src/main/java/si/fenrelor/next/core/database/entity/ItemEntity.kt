/*
 * Maps one row of the Room items table, holding pricing, display and lookup fields and pointing to
 * a category and a tax rate by id.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign a key on insert; prices stay strings, and unannotated
 * properties use their own names as columns.
 */
@Entity(tableName = "items")
data class ItemEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "item_id") val id: Long = 0,
    val name: String,
    val unit: String,
    val price: String,
    val purchasePrice: String?,
    val imagePath: String? = null,
    @ColumnInfo(name = "category_id") val categoryId: Long,
    @ColumnInfo(name = "tax_rate_id") val taxRateId: Long,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
    val itemType: String,
    val isVariableQuantity: Boolean = false,
    val isCustomPrice: Boolean = false,
    val packageQuantity: String? = null,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    val note: String? = null,
    val barcode: String?,
    val colorHex: String?,
    val code: String?,
    val textColorHex: String?,
)
