/*
 * Room entity for printer connection and output settings; the id defaults to 1, so an entity built
 * without an id always targets that same row.
 */
package si.fenrelor.next.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "printer_settings")
data class PrinterSettingsEntity(
    @PrimaryKey val id: Long = 1,
    val printerMode: String,
    val printerName: String,
    val printerAddress: String?,
    val printerPort: Int,
    val lineWidth: Int,
    val autoPrintEnabled: Boolean,
)
