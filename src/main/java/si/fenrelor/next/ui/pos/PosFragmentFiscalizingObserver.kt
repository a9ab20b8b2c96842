package si.fenrelor.next.ui.pos

import kotlinx.coroutines.CoroutineScope

internal class PosFragmentFiscalizingObserver(
	private val fragment: PosFragment,
) {
	suspend operator fun invoke(scope: CoroutineScope) {
        // true shows the indefinite status snackbar and false removes it.
        fragment.viewModel.isFiscalizing.collect(PosFragmentFiscalizingCollector(fragment))
	}
}
