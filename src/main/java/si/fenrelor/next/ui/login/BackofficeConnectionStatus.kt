/*
 * Lists the states the login screen can show for its backoffice connection.
 */
package si.fenrelor.next.ui.login

enum class BackofficeConnectionStatus {
    CHECKING,
    CONNECTED,
    CONNECTED_COMPANY_ONLY,
    UNAVAILABLE,
    NOT_CONFIGURED,
    DISABLED_IN_DEMO
}
