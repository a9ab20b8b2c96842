/*
 * Decides whether the device must be activated against the backoffice or may be opened with the
 * app PIN, and drives both screens. On creation it reads the business settings, the device token
 * and a persisted "activation_revoked" flag, then publishes an ActivationUiState. unlock re-checks
 * the token before it authenticates the PIN and signals navigation on success. activate exchanges
 * a tax number and code for a token and clears the flag. That flag, in the "mpos_device"
 * preferences, is written on every deactivation and removed only by a successful activate, so once
 * set it blocks PIN entry even offline.
 */
package si.fenrelor.next.ui.welcome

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
import si.fenrelor.next.core.model.BackofficeDefaults
import si.fenrelor.next.sync.DeviceActivationClient

class WelcomeViewModel(
    private val appContainer: AppContainer,
) : ViewModel() {
    /**
     * Holds only digits, at most MAX_PIN_LENGTH of them, because every write goes through
     * updatePin.
     */
    private val pin = MutableStateFlow("")
    private val isLoading = MutableStateFlow(false)
    private val errorMessage = MutableStateFlow<String?>(null)
    /**
     * Gates the PIN screen: unlock does nothing while required or checking is true, and activate
     * uses loading to ignore repeated taps.
     */
    private val _activation = MutableStateFlow(ActivationUiState())
    val activation: StateFlow<ActivationUiState> = _activation

    init {
        // Vsakič ob odpiranju preveri backoffice: če je naprava odjavljena, pokaži
        // AKTIVACIJO (ne PIN-a).
        // Če je backoffice nedosegljiv, pusti normalen vhod (deluje tudi brez omrežja).
        viewModelScope.launch {
            val settings = appContainer.repository.getBusinessSettings()
            // The device counts as activated only when the stored email is a device account and
            // the password field, which holds the device token, is non-blank; a blank password
            // with a device email still leads to activation.
            val hasDeviceToken = BackofficeDefaults.isDeviceAccount(settings.backofficeEmail) &&
                !settings.backofficePassword.isNullOrBlank()
            val prefs = appContainer.applicationContext
                .getSharedPreferences("mpos_device", android.content.Context.MODE_PRIVATE)
            // This is read before any network call, so a device remembered as deactivated is sent
            // to activation even when the backoffice cannot be reached.
            val wasDeactivated = prefs.getBoolean("activation_revoked", false)

            // Brez žetona naprave je potrebna aktivacija.
            if (!hasDeviceToken) {
                _activation.value = ActivationUiState(
                    required = true,
                    checking = false,
                    taxNumber = settings.companyTaxNumber,
                )
                return@launch
            }
            if (wasDeactivated) {
                _activation.value = ActivationUiState(
                    required = true,
                    checking = false,
                    taxNumber = settings.companyTaxNumber,
                    error = DEACTIVATED_MESSAGE,
                )
                return@launch
            }
            // The three outcomes of checkActive are active (normal entry), deactivated (the flag
            // is persisted and activation is shown) and any other exception (PIN entry stays
            // allowed, with the offline message).
            try {
                appContainer.deviceActivationClient.checkActive(settings.backofficePassword.orEmpty())
                // Aktivna, normalen vhod.
                _activation.value = ActivationUiState(
                    required = false,
                    checking = false,
                    taxNumber = settings.companyTaxNumber,
                )
            } catch (error: DeviceActivationClient.DeviceDeactivatedException) {
                // Deaktivirana v pisarni — aktivacija.
                prefs.edit().putBoolean("activation_revoked", true).apply()
                _activation.value = ActivationUiState(
                    required = true,
                    checking = false,
                    taxNumber = settings.companyTaxNumber,
                    error = error.message ?: DEACTIVATED_MESSAGE,
                )
            } catch (_: Exception) {
                // Backoffice nedosegljiv: pusti normalen PIN vhod (offline-first).
                _activation.value = ActivationUiState(
                    required = false,
                    checking = false,
                    taxNumber = settings.companyTaxNumber,
                    error = OFFLINE_MESSAGE,
                )
            }
        }
    }
    /**
     * Rebuilds WelcomeUiState whenever pin, isLoading or errorMessage changes; it keeps collecting
     * for 5 seconds after the last subscriber leaves, so a brief UI restart does not restart the
     * flow.
     */
    val uiState = combine(
        pin,
        isLoading,
        errorMessage,
        ::WelcomeUiState,
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = WelcomeUiState(),
    )
    /**
     * extraBufferCapacity of 1 lets tryEmit in unlock succeed without a collector waiting; a
     * second emission before the first is collected is dropped.
     */
    val navigation = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun updatePin(value: String) {
        // Non-digits are removed before truncation, so "12a345678901" becomes "12345678". Every
        // edit also clears the previous error.
        pin.value = value.filter { it.isDigit() }.take(MAX_PIN_LENGTH)
        errorMessage.value = null
    }

    fun appendDigit(digit: Int) {
        // Any value outside 0..9, or a PIN already 8 long, is ignored rather than truncated.
        if (digit in 0..9 && pin.value.length < MAX_PIN_LENGTH) {
            updatePin(pin.value + digit)
        }
    }

    fun deleteLastDigit() {
        updatePin(pin.value.dropLast(1))
    }

    fun clearPin() {
        updatePin("")
    }

    fun unlock() {
        // Guards against parallel unlocks and against PIN entry while activation is required or
        // still being checked.
        if (isLoading.value || _activation.value.required || _activation.value.checking) {
            return
        }
        val value = pin.value.trim()
        if (value.isEmpty()) {
            errorMessage.value = "Vnesi PIN aplikacije."
            return
        }
        viewModelScope.launch {
            isLoading.value = true
            // Preveri še, ali je naprava v pisarni medtem deaktivirana. Pri deaktivaciji vrnemo
            // ekran aktivacije; pri nedostopnosti dovolimo vstop, razen če je naprava že
            // zapomnjeno deaktivirana.
            val settings = appContainer.repository.getBusinessSettings()
            val taxNumber = settings.companyTaxNumber
            val token = settings.backofficePassword
            // Repeats the startup check so a deactivation made in the office after the screen
            // opened is still caught; without a device token this block is skipped and only the
            // PIN is checked.
            if (BackofficeDefaults.isDeviceAccount(settings.backofficeEmail) && !token.isNullOrBlank()) {
                try {
                    appContainer.deviceActivationClient.checkActive(token)
                } catch (error: DeviceActivationClient.DeviceDeactivatedException) {
                    appContainer.applicationContext
                        .getSharedPreferences("mpos_device", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("activation_revoked", true).apply()
                    _activation.value = ActivationUiState(
                        required = true,
                        checking = false,
                        taxNumber = taxNumber,
                        error = error.message ?: DEACTIVATED_MESSAGE,
                    )
                    isLoading.value = false
                    return@launch
                } catch (_: Exception) {
                    // Unreachable backoffice: PIN entry goes ahead unless the flag says the device
                    // was already deactivated.
                    val deactivated = appContainer.applicationContext
                        .getSharedPreferences("mpos_device", android.content.Context.MODE_PRIVATE)
                        .getBoolean("activation_revoked", false)
                    if (deactivated) {
                        _activation.value = ActivationUiState(
                            required = true,
                            checking = false,
                            taxNumber = taxNumber,
                            error = DEACTIVATED_MESSAGE,
                        )
                        isLoading.value = false
                        return@launch
                    }
                }
            }
            // isLoading is reset on every path before returning, so a failed PIN leaves the screen
            // usable.
            val ok = appContainer.repository.authenticateAppAccess(value)
            isLoading.value = false
            if (ok) {
                pin.value = ""
                errorMessage.value = null
                // On success the PIN and error are cleared first, so returning to this screen
                // shows an empty field.
                navigation.tryEmit(Unit)
            } else {
                errorMessage.value = "Napačen PIN aplikacije."
            }
        }
    }

    /** Aktivacija naprave z davčno številko in aktivacijsko kodo. */
    fun activate(taxNumber: String, code: String) {
        // Drops calls while an activation is already running; the flag is set inside the
        // coroutine, so two calls in the same instant can both pass.
        if (_activation.value.loading) return
        viewModelScope.launch {
            // Clears the old error and marks loading before any work, so the UI shows progress at
            // once.
            _activation.value = _activation.value.copy(loading = true, error = null)
            runCatching {
                val settings = appContainer.repository.getBusinessSettings()
                val normalizedTax = taxNumber.filter { it.isDigit() }
                val existingTax = settings.companyTaxNumber
                // Non-digits are removed from the entered tax number before the compare, so "SI
                // 12345678" matches a stored "12345678". Activation is refused only when stored
                // data belongs to a different, non-blank tax number.
                if (existingTax.isNotBlank() && existingTax != normalizedTax) {
                    throw IllegalArgumentException(
                        "Na napravi so podatki drugega podjetja. Aktivacija je ustavljena.",
                    )
                }
                // Any exception here or in the save stops the block, leaving the revoked flag in
                // place, and its message becomes the activation error.
                val activated = appContainer.deviceActivationClient.activate(normalizedTax, code)
                appContainer.repository.saveActivatedCompany(activated.company, activated.token)
                // Uspešna ponovna aktivacija po deaktivaciji — počisti lokalno zapomnjeno stanje.
                appContainer.applicationContext
                    .getSharedPreferences("mpos_device", android.content.Context.MODE_PRIVATE)
                    .edit().remove("activation_revoked").apply()
            }.onSuccess {
                // A fresh state replaces the old one, which drops the loading flag and any error
                // and lets unlock proceed.
                _activation.value = ActivationUiState(required = false, checking = false, taxNumber = taxNumber)
            }.onFailure { error ->
                _activation.value = _activation.value.copy(
                    loading = false,
                    error = error.message ?: "Aktivacija ni uspela.",
                )
            }
        }
    }


    companion object {
        /**
         * Passes the shared AppContainer to the constructor; the unchecked cast assumes the
         * factory is only asked for WelcomeViewModel.
         */
        fun factory(appContainer: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WelcomeViewModel(appContainer) as T
        }

        /**
         * Upper bound shared by updatePin and appendDigit.
         */
        private const val MAX_PIN_LENGTH = 8

        private const val DEACTIVATED_MESSAGE =
            "Naprava je deaktivirana v pisarni. Obrni se na skrbnika."

        private const val OFFLINE_MESSAGE =
            "Pisarna trenutno ni dosegljiva. Nadaljuješ lahko v načinu brez povezave."
    }
}
