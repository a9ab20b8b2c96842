package si.fenrelor.next.ui.pos

import kotlinx.coroutines.CoroutineScope

internal class PosFragmentUiStateObserver(
	private val fragment: PosFragment,
) {
	suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends while collecting; every emitted state rebinds the whole screen.
        fragment.viewModel.uiState.collect(PosFragmentUiStateCollector(fragment))
	}
}
