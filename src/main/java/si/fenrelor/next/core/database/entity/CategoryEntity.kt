/*
 * Maps one row of the Room table "categories".
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert, and new rows default to active.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "category_id") val id: Long = 0L,
    val name: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    val colorHex: String?,
    val code: String?,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
)
