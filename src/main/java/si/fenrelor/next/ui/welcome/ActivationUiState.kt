/*
 * Immutable state record whose defaults begin required and checking, not loading, with no error.
 */
package si.fenrelor.next.ui.welcome

data class ActivationUiState(
    val required: Boolean = true,
    val loading: Boolean = false,
    val checking: Boolean = true,
    val taxNumber: String = "",
    val error: String? = null,
)
