/*
 * Holds the login screen's users, selection, entered PIN, loading flag and error text.
 */
package si.fenrelor.next.ui.login

import si.fenrelor.next.core.model.PosUser

data class LoginUiState(
    val users: List<PosUser> = emptyList(),
    val selectedUserId: Long? = null,
    val pin: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
