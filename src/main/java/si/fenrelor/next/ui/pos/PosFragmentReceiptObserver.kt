package si.fenrelor.next.ui.pos

import kotlinx.coroutines.CoroutineScope

internal class PosFragmentReceiptObserver(
	private val fragment: PosFragment,
) {
	suspend operator fun invoke(scope: CoroutineScope) {
        // Each preview event opens its own dialog; earlier dialogs are not dismissed here.
        fragment.viewModel.previewEvents.collect(PosFragmentReceiptCollector(fragment))
	}
}
