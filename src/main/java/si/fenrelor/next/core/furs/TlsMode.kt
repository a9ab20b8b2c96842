/*
 * Lists the two selectable TLS protocol versions, 1.2 and 1.3.
 */
package si.fenrelor.next.core.furs

enum class TlsMode {
    TLS_1_2,
    TLS_1_3,
}
