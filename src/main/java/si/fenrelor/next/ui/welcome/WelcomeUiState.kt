package si.fenrelor.next.ui.welcome

/**
 * Stanje UI za Welcome zaslon.
 */
data class WelcomeUiState(
    val pin: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
