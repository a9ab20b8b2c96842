/*
 * Pairs a backoffice connection status with the server host, starting as checking.
 */
package si.fenrelor.next.ui.login

data class BackofficeConnectionUiState(
    val status: BackofficeConnectionStatus = BackofficeConnectionStatus.CHECKING,
    val serverHost: String = "-"
)
