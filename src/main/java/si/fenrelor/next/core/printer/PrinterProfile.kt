/*
 * Printer target settings; lineWidth defaults to 42 and port to 9100.
 */
package si.fenrelor.next.core.printer

data class PrinterProfile(
    val name: String,
    val connectionType: PrinterConnectionType,
    val address: String,
    val lineWidth: Int = 42,
    val port: Int = 9100
)
