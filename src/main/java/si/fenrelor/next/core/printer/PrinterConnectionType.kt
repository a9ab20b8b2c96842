/*
 * Transport kinds a profile can name, including a deviceless preview.
 */
package si.fenrelor.next.core.printer

enum class PrinterConnectionType {
    PREVIEW,
    SUNMI_INTERNAL,
    BLUETOOTH,
    USB,
    LAN
}
