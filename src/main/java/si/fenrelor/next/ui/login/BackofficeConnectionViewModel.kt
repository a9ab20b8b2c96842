/*
 * Holds a StateFlow of the back-office connection state that screens observe and updates it only
 * when refresh runs. refresh launches a coroutine that loads the business settings, takes the host
 * from the base URL, and picks a status, contacting the back office only in the last case. The
 * factory lets callers build the view model with its AppContainer.
 */
package si.fenrelor.next.ui.login

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import si.fenrelor.next.AppContainer
import si.fenrelor.next.core.model.BackofficeDefaults

/**
 * The back-office connection shown on the Welcome, Login and Device-info screens (one instance
 * per activity). A refresh reads the settings and, for an activated device in production, asks
 * the back office whether the device token is still accepted.
 */
class BackofficeConnectionViewModel(
    private val appContainer: AppContainer,
) : ViewModel() {
    private val _uiState = MutableStateFlow(BackofficeConnectionUiState())
    val uiState: StateFlow<BackofficeConnectionUiState> = _uiState

    private var refreshJob: Job? = null

    /** A refresh still running is not started again. */
    fun refresh() {
        // Only a job that is still active blocks; a finished or cancelled one lets a new refresh
        // start.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            // A failed read is treated like missing settings; the copy keeps the previous server
            // host and changes only the status.
            val settings = runCatching { appContainer.repository.getBusinessSettings() }.getOrNull()
            if (settings == null) {
                _uiState.value = _uiState.value.copy(status = BackofficeConnectionStatus.UNAVAILABLE)
                return@launch
            }
            // A URL without a scheme, such as a bare host name, parses to a null host, so it shows
            // "-" just like a null or blank setting.
            val serverHost = settings.backofficeBaseUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { Uri.parse(it).host }
                ?.takeIf { it.isNotBlank() }
                ?: "-"
            val token = settings.backofficePassword
            // Order matters: outside PRODUCTION the status is DISABLED_IN_DEMO even for a
            // configured device, and checkActive runs only for a device account with a non-blank
            // token; any exception it throws becomes UNAVAILABLE.
            val status = when {
                settings.fursEnvironment != "PRODUCTION" -> BackofficeConnectionStatus.DISABLED_IN_DEMO
                !BackofficeDefaults.isDeviceAccount(settings.backofficeEmail) || token.isNullOrBlank() ->
                    BackofficeConnectionStatus.NOT_CONFIGURED
                else -> runCatching { appContainer.deviceActivationClient.checkActive(token) }
                    .fold(
                        onSuccess = { BackofficeConnectionStatus.CONNECTED },
                        onFailure = { BackofficeConnectionStatus.UNAVAILABLE },
                    )
            }
            _uiState.value = BackofficeConnectionUiState(status = status, serverHost = serverHost)
        }
    }

    companion object {
        fun factory(appContainer: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BackofficeConnectionViewModel(appContainer) as T
        }
    }
}
