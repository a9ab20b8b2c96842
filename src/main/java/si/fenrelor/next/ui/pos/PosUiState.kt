/*
 * Holds one immutable snapshot of what the point-of-sale screen draws: cashier and customer,
 * catalogue, cart lines with totals, payment options and grid layout. Every field has a default,
 * so PosUiState() stands for the empty screen.
 */
package si.fenrelor.next.ui.pos

import java.math.BigDecimal
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosCategory
import si.fenrelor.next.core.model.PosCustomer
import si.fenrelor.next.core.model.PosItem
import si.fenrelor.next.core.model.PosPaymentMethod
import si.fenrelor.next.core.model.PosUser

/**
 * The view model builds this from its flows. itemCount is the number of lines rather than units,
 * and totals starts as four zeros.
 */
data class PosUiState(
    val cashier: PosUser? = null,
    val customer: PosCustomer? = null,

    val categories: List<PosCategory> = emptyList(),
    val selectedCategoryId: Long? = null,
    val products: List<PosItem> = emptyList(),

    val cartLines: List<CartLineUi> = emptyList(),
    val paymentMethods: List<PosPaymentMethod> = emptyList(),
    val itemCount: Int = 0,
    val checkoutEnabled: Boolean = false,
    val orderExpanded: Boolean = false,

    val cardTerminalEnabled: Boolean = false,
    val hasCashMethod: Boolean = false,
    val otherActionsButtonEnabled: Boolean= true,

    val productGridColumns: Int = 3,
    val productGridRows: Int = 3,

    val totals: OrderTotals = OrderTotals(
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        BigDecimal.ZERO
    )
)
