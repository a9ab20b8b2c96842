/*
 * Holds in one read-only value what a receipt shows: who served, what was sold and paid, the
 * totals, and the seller and optional customer.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderPayment
import si.fenrelor.next.core.model.OrderTotals
import si.fenrelor.next.core.model.PosUser
import si.fenrelor.next.core.model.ReceiptCustomerSnapshot
import si.fenrelor.next.core.model.ReceiptSellerSnapshot

data class ReceiptContentSnapshot(
    val cashier: PosUser,
    val lines: List<OrderLineDraft>,
    val payments: List<OrderPayment>,
    val totals: OrderTotals,
    val seller: ReceiptSellerSnapshot,
    val lineWidth: Int?,
    val customer: ReceiptCustomerSnapshot?,
)
