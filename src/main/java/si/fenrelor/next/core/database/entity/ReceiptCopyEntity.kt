/*
 * Room table that records each printed receipt copy against an order, with its copy number and
 * print time in epoch milliseconds.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "receipt_copies",
    indices = [Index(value = ["order_id"])],
)
data class ReceiptCopyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "order_id") val orderId: Long,
    val copyNumber: Int,
    val printedAtEpochMillis: Long,
)
