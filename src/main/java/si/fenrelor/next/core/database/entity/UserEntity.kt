/*
 * Room table of users that holds a hashed PIN, contact and tax details, and permission flags, plus
 * a role column derived from the admin flag.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The pinHash index is not unique, so several users can share a hash.
 */
@Entity(
    tableName = "users",
    indices = [Index(value = ["pinHash"], unique = false)],
)
data class UserEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "user_id") val id: Long = 0,
    @ColumnInfo(name = "name") val firstName: String,
    val lastName: String?,
    val pinHash: String,
    val email: String?,
    val phoneNumber: String?,
    val taxIdentificationNumber: String?,
    @ColumnInfo(name = "is_active") val isActive: Boolean,
    val canManageItems: Boolean,
    val isAdmin: Boolean,
    val code: String?,
) {
    /**
     * The role column that the admin count reads, set from isAdmin whenever the entity is built.
     */
    @ColumnInfo(name = "role")
    var role: String = if (isAdmin) "ADMIN" else "CASHIER"
}
