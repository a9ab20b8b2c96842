package si.fenrelor.next.core.database.entity

/**
 * Equality covers all fields, so two unsaved (id 0L) identical categories compare equal.
 */
data class CategoryEntity(
    val id: Long = 0L,
    val name: String,
    val sortOrder: Int,
    val colorHex: String?,
    val code: String?
)
