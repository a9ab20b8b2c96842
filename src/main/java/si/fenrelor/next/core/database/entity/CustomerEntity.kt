/*
 * Maps one row of the Room table "customers". The name is stored in column "full_name", and most
 * contact and registration fields may be null.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert. bankAccountsJson and sourceDataJson are
 * kept as plain strings, so nothing in this class parses them.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "customer_id") val id: Long = 0L,
    @ColumnInfo(name = "full_name") val name: String,
    val address: String?,
    val postalCode: String?,
    val city: String?,
    val taxNumber: String?,
    val vatId: String?,
    val email: String?,
    val phone: String?,
    val shortName: String? = null,
    val registrationNumber: String? = null,
    val activityCode: String? = null,
    val activityDescription: String? = null,
    val bankAccountsJson: String? = null,
    val isVatRegistered: Boolean = false,
    val subjectType: String? = null,
    val ddvGroupRole: String? = null,
    val sourceDataJson: String? = null,
    /**
     * Customer type; defaults to "COMPANY".
     */
    val customerType: String = "COMPANY",
)
