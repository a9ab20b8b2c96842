package si.fenrelor.next.ui.pos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collector runs in its own child coroutine, so one that never completes doesn't block the
 * others.
 */
private fun CoroutineScope.launchPosCoroutines(fragment: PosFragment) {
    launch { posCoroutine1(fragment) }
    launch { posCoroutine2(fragment) }
    launch { posCoroutine3(fragment) }
    launch { posCoroutine4(fragment) }
    launch {
        fragment.viewModel.events.collect { event ->
            fragment.handlePosEvent(event)
        }
    }
}
