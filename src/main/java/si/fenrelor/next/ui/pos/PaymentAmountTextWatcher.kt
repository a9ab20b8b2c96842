package si.fenrelor.next.ui.pos

import android.text.Editable
import android.text.TextWatcher
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.databinding.ItemPaymentAllocationBinding

private class PaymentAmountTextWatcher(
    private val refreshingDialog: Ref.BooleanRef,
    private val method: PosPaymentMethod,
    private val rowBinding: ItemPaymentAllocationBinding,
    private val allocations: LinkedHashMap<Long, BigDecimal>,
    private val refreshDialogState: Ref.ObjectRef<(() -> Unit)?>,
    private val state: PosUiState,
    private val cashMethod: PosPaymentMethod?,
    private val methods: List<PosPaymentMethod>
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Cash rows are ignored here; rebalanceCash runs after every non-cash change instead.
        if (refreshingDialog.element || method.isCash) return
        val raw = rowBinding.paymentAmountInput.text?.toString()?.trim().orEmpty()
        // An emptied field counts as zero rather than keeping the previous amount.
        if (raw.isEmpty()) {
            allocations[method.id] = BigDecimal.ZERO.scaleMoney()
            PosFragment.rebalanceCash(
                cashMethod = cashMethod,
                state = state,
                allocations = allocations,
                paymentMethods = methods
            )
            val refresh = refreshDialogState.element
                ?: throw UninitializedPropertyAccessException("lateinit property refreshDialogState has not been initialized")
            refresh()
            return
        }
        // Unparseable input leaves the allocation unchanged and skips the refresh.
        val parsed = raw.toBigDecimalOrNullSafe()?.scaleMoney() ?: return
        val total = state.totals.total.scaleMoney()
        // Amount left for this method after the other non-cash allocations.
        val maxAllowed = total.subtract(PosFragment.nonCashAllocated(methods, allocations, method.id)).scaleMoney()
        // E.g. total 50.00 with 30.00 on other non-cash methods gives maxAllowed 20.00; typing 25
        // stores 20.00, typing -5 stores 0.00.
        val clamped = when {
            parsed < BigDecimal.ZERO -> BigDecimal.ZERO.scaleMoney()
            parsed > maxAllowed -> maxAllowed
            else -> parsed
        }
        allocations[method.id] = clamped
        PosFragment.rebalanceCash(
            cashMethod = cashMethod,
            state = state,
            allocations = allocations,
            paymentMethods = methods
        )
        val refresh = refreshDialogState.element
            ?: throw UninitializedPropertyAccessException("lateinit property refreshDialogState has not been initialized")
        refresh()
    }
}
