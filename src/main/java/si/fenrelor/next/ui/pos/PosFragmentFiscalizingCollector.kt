package si.fenrelor.next.ui.pos

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector
import si.fenrelor.next.R

internal class PosFragmentFiscalizingCollector(
	private val fragment: PosFragment,
) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
        if (value) {
            // The null check keeps repeated true values from stacking a second indefinite
            // snackbar.
            if (fragment.fiscalizingSnackbar == null) {
                fragment.fiscalizingSnackbar = Snackbar.make(
                    fragment.binding.root,
                    "Potrjevanje računa",
                    Snackbar.LENGTH_INDEFINITE,
                ).also { snackbar ->
                    snackbar.setBackgroundTint(
                        ContextCompat.getColor(fragment.requireContext(), R.color.posGreen),
                    )
                    snackbar.setTextColor(Color.WHITE)
                    snackbar.show()
                }
            }
        } else {
            fragment.fiscalizingSnackbar?.dismiss()
            // Cleared after dismissing so the next true value builds a fresh snackbar.
            fragment.fiscalizingSnackbar = null
        }
	}
}
