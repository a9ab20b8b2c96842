package si.fenrelor.next.core.database.entity

/**
 * Price, purchase price and package quantity are stored as text, not numbers, so they must be
 * parsed before any arithmetic.
 */
data class ItemEntity(
    val id: Long = 0,
    val name: String,
    val unit: String,
    val price: String,
    val purchasePrice: String?,
    val imagePath: String?,
    val categoryId: Long,
    val taxRateId: Long,
    val isActive: Boolean,
    val itemType: String,
    val isVariableQuantity: Boolean,
    val isCustomPrice: Boolean,
    val packageQuantity: String?,
    val sortOrder: Int,
    val note: String?,
    val barcode: String?,
    val colorHex: String?,
    val code: String?,
    val textColorHex: String?,
)
