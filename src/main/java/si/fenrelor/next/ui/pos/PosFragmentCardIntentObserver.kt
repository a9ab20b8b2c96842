package si.fenrelor.next.ui.pos

import kotlinx.coroutines.CoroutineScope

internal class PosFragmentCardIntentObserver(
	private val fragment: PosFragment,
) {
	suspend operator fun invoke(scope: CoroutineScope) {
        // Routes every card-terminal request from the view model to the fragment.
        fragment.viewModel.cardTerminalIntentEvents.collect(PosFragmentCardIntentCollector(fragment))
	}
}
