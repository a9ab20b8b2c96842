/*
 * Describes a category with its name, sort position and an optional color hex string and code.
 */
package si.fenrelor.next.core.model

data class PosCategory(
    val id: Long,
    val name: String,
    val sortOrder: Int,
    val colorHex: String?,
    val code: String?,
)
