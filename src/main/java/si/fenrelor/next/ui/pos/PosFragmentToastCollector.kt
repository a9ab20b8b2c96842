package si.fenrelor.next.ui.pos

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class PosFragmentToastCollector(
	private val fragment: PosFragment,
) : FlowCollector<String> {
	override suspend fun emit(value: String) {
        // requireContext throws if the fragment is detached when a message arrives.
        Toast.makeText(fragment.requireContext(), value, Toast.LENGTH_SHORT).show()
	}
}
