package si.fenrelor.next.ui.pos

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.ui.receipt.ReceiptPreviewModel
import si.fenrelor.next.ui.receipt.showReceiptPreviewDialog

internal class PosFragmentReceiptCollector(
	private val fragment: PosFragment,
) : FlowCollector<ReceiptPreviewModel> {
	override suspend fun emit(value: ReceiptPreviewModel) {
        // Printing happens only through the dialog's callback, not when the preview opens.
        showReceiptPreviewDialog(fragment, value) {
            fragment.viewModel.printPendingReceipt()
        }
	}
}
