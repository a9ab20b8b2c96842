/*
 * Room table of tax rates, each with a name, a rate stored as text, a tax treatment type and an
 * active flag.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index means no two rows can share a name.
 */
@Entity(
    tableName = "tax_rates",
    indices = [Index(value = ["name"], unique = true)],
)
data class TaxRateEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "tax_rate_id") val id: Long = 0,
    val name: String,
    val ratePercent: String,
    val taxTreatmentType: String,
    @ColumnInfo(name = "active") val isActive: Boolean = true,
)
