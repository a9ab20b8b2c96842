/*
 * Holds one sellable item as an immutable value, with BigDecimal prices, a tax rate, a category id
 * and display settings.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal

/**
 * No field has a default, so callers must supply all nineteen.
 */
data class PosItem(
    val id: Long,
    val name: String,
    val unit: String,
    val price: BigDecimal,
    val purchasePrice: BigDecimal?,
    val categoryId: Long,
    val taxRate: PosTaxRate,
    val imagePath: String?,
    val isActive: Boolean,
    val itemType: String,
    val isVariableQuantity: Boolean,
    val isCustomPrice: Boolean,
    val packageQuantity: BigDecimal?,
    val sortOrder: Int,
    val note: String?,
    val barcode: String?,
    val colorHex: String?,
    val code: String?,
    val textColorHex: String?
)
