package si.fenrelor.next.ui.pos

import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.payment.CardTerminalIntentRequest

internal class PosFragmentCardIntentCollector(
	private val fragment: PosFragment,
) : FlowCollector<CardTerminalIntentRequest> {
	override suspend fun emit(value: CardTerminalIntentRequest) {
        // Each request launches a terminal intent; nothing is filtered or deduplicated here.
        fragment.launchCardPaymentIntent(value)
	}
}
