package si.fenrelor.next.ui.pos

import kotlinx.coroutines.flow.FlowCollector

internal class PosFragmentBringToFrontCollector(
	private val fragment: PosFragment,
) : FlowCollector<Unit> {
	/**
	 * Every emission triggers the repeated bring-to-front routine, since the value carries
	 * nothing.
	 */
	override suspend fun emit(value: Unit) {
        fragment.bringAppToFrontRepeatedly()
	}
}
