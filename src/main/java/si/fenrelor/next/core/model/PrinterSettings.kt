/*
 * Immutable printer configuration in which the address is nullable but the port is always set.
 */
package si.fenrelor.next.core.model

data class PrinterSettings(
    val printerMode: String,
    val printerName: String,
    val printerAddress: String?,
    val printerPort: Int,
    val lineWidth: Int,
    val autoPrintEnabled: Boolean
)
