/*
 * Builds the login screen's state by combining the repository's user stream with four local flows:
 * selected cashier, PIN, loading flag and error text. The keypad methods edit the PIN and clear
 * any error. login() checks that a cashier is chosen and a PIN entered, then authenticates in
 * viewModelScope. Success clears the PIN and hands the user id to the screen once.
 */
package si.fenrelor.next.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import si.fenrelor.next.AppContainer

/**
 * Cashier login: the active cashiers, the chosen one and the PIN typed on the keypad. A correct
 * PIN emits the cashier's id on [navigation].
 */
class LoginViewModel(
    private val appContainer: AppContainer,
) : ViewModel() {
    /**
     * Null until a cashier is picked; login() refuses to run while it is null.
     */
    private val selectedUserId = MutableStateFlow<Long?>(null)
    private val pin = MutableStateFlow("")
    private val isLoading = MutableStateFlow(false)
    private val errorMessage = MutableStateFlow<String?>(null)

    /**
     * ::LoginUiState receives the five values positionally, so the flow order here must match its
     * constructor's parameter order. WhileSubscribed(5_000) keeps the upstream alive for five
     * seconds after the last collector leaves, so a short gap between collectors does not restart
     * the user query.
     */
    val uiState: StateFlow<LoginUiState> = combine(
        appContainer.repository.observeUsers(),
        selectedUserId,
        pin,
        isLoading,
        errorMessage,
        ::LoginUiState,
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = LoginUiState(),
    )

    /** The id of the cashier who logged in; dropped when no one collects. */
    val navigation = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    /**
     * Switching cashier wipes the PIN and error, so digits typed for one cashier are never sent
     * for another.
     */
    fun selectUser(userId: Long) {
        selectedUserId.value = userId
        pin.value = ""
        errorMessage.value = null
    }

    fun appendDigit(digit: Int) {
        // Anything outside 0..9, or past eight digits, is ignored without an error; for example, a
        // ninth press after "12345678" leaves the PIN as it is.
        if (digit in 0..9 && pin.value.length < MAX_PIN_LENGTH) {
            // String plus Int appends the digit's decimal text, so "12" plus 3 gives "123".
            pin.value += digit
            errorMessage.value = null
        }
    }

    fun deleteLastDigit() {
        // dropLast on an empty PIN returns "", so deleting with nothing typed does nothing
        // harmful.
        pin.value = pin.value.dropLast(1)
        errorMessage.value = null
    }

    fun clearPin() {
        pin.value = ""
        errorMessage.value = null
    }

    fun login() {
        // Ignores a second tap while an authentication is still running.
        if (isLoading.value) return
        val userId = selectedUserId.value
        if (userId == null) {
            errorMessage.value = "Izberi blagajnika."
            return
        }
        val value = pin.value
        if (value.isEmpty()) {
            errorMessage.value = "Vnesi PIN blagajnika."
            return
        }
        viewModelScope.launch {
            isLoading.value = true
            // runCatching turns any exception from authenticate into null, so a repository failure
            // shows the same message as a wrong PIN.
            val user = runCatching { appContainer.repository.authenticate(userId, value) }.getOrNull()
            isLoading.value = false
            if (user != null) {
                pin.value = ""
                errorMessage.value = null
                // tryEmit never suspends; the one extra buffer slot lets it succeed when a
                // collector exists but has not yet taken the previous value.
                navigation.tryEmit(user.id)
            } else {
                errorMessage.value = "Napačen PIN blagajnika."
            }
        }
    }

    companion object {
        private const val MAX_PIN_LENGTH = 8

        /**
         * create ignores modelClass and always builds a LoginViewModel, so this factory may only
         * be used to request that class; any other class fails on the unchecked cast.
         */
        fun factory(appContainer: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LoginViewModel(appContainer) as T
        }
    }
}
