package si.fenrelor.next.ui.pos

import android.view.View
import kotlin.jvm.internal.Ref
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.databinding.DialogSplitPaymentBinding

class PosFragmentLambda37(
    val flag: Ref.BooleanRef,
    val items: List<*>,
    val amounts: LinkedHashMap<*, *>,
    val method: PosPaymentMethod,
    val state: PosUiState,
    val holder: Ref.ObjectRef<*>,
    val binding: DialogSplitPaymentBinding,
) : View.OnClickListener {
    /**
     * Forwards each click with the captured dialog values in constructor order, adding the clicked
     * view last.
     */
    override fun onClick(view: View) {
		PosFragment.splitPaymentLambda37(
			flag, items, amounts, method, state, holder, binding, view
		)
    }
}
