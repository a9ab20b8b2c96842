/*
 * Immutable holder for the receipt list plus storno, loading and syncing flags; it starts loading
 * and empty.
 */
package si.fenrelor.next.ui.history

import si.fenrelor.next.core.model.ReceiptSummary

data class HistoryUiState(
    val receipts: List<ReceiptSummary> = emptyList(),
    val stornoEnabled: Boolean = true,
    val isLoading: Boolean = true,
    val isSyncing: Boolean = false
)
