package si.fenrelor.next.ui.admin

import si.fenrelor.next.payment.TerminalConnectionTestResult

private class CardTerminalTestRequest(
    private val fragment: AdminFragment,
    private val ipAddress: String,
    private val port: Int
) {
    /**
     * Suspends while the terminal's HTTP endpoint at ipAddress:port is tested.
     */
    suspend fun test(): TerminalConnectionTestResult =
        fragment.appContainer.cardTerminalClient.testHttpEndpoint(ipAddress, port)
}
