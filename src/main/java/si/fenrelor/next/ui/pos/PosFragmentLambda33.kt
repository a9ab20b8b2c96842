package si.fenrelor.next.ui.pos

import kotlin.jvm.internal.Ref
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.databinding.DialogSplitPaymentBinding

/**
 * Holds the split-payment dialog's values and hands them unchanged to
 * PosFragment.splitPaymentLambda33 on each invoke; flag is a shared mutable holder.
 */
class PosFragmentLambda33(
    val flag: Ref.BooleanRef,
    val items: List<*>,
    val amounts: LinkedHashMap<*, *>,
    val state: PosUiState,
    val binding: DialogSplitPaymentBinding,
    val fragment: PosFragment,
    val payments: LinkedHashMap<*, *>,
    val method: PosPaymentMethod,
) : () -> Any {
    override fun invoke(): Any = 
        PosFragment.splitPaymentLambda33(
            flag, items, amounts, state, binding, fragment, payments, method
        )
}
