/*
 * Holds a finished sale as one immutable value: who rang it up, how it was paid, its lines and
 * totals, receipt and fiscal identifiers, and an optional link back to an earlier bill when it is
 * a storno. Fiscal and back-office sync status are plain strings that both start as "PENDING".
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal
import java.time.Instant

/**
 * The cashier snapshot defaults read the given cashier once, at construction, so copy(cashier =
 * other) keeps the old snapshot values unless they are passed too.
 */
data class ClosedOrder(
    val id: Long,
    val billNumber: Int,
    val cashier: PosUser,
    val cashierNameSnapshot: String = cashier.displayName,
    val cashierTaxNumberSnapshot: String? = cashier.taxIdentificationNumber,
    val cashierCodeSnapshot: String? = cashier.code,
    val businessPremiseIdSnapshot: String = "",
    val electronicDeviceIdSnapshot: String = "",
    val paymentMethod: PosPaymentMethod,
    val payments: List<OrderPayment>,
    val lines: List<OrderLineDraft>,
    val totals: OrderTotals,
    val closedAt: Instant,
    val sellerSnapshot: ReceiptSellerSnapshot? = null,
    val receiptLineWidthSnapshot: Int? = null,
    val receivedCashAmount: BigDecimal? = null,
    val changeAmount: BigDecimal? = null,
    val uniqueInvoiceId: String? = null,
    val protectiveId: String? = null,
    val protectiveIdCode: String? = null,
    val isStorno: Boolean = false,
    val stornoOfOrderId: Long? = null,
    val stornoOfBillNumber: Int? = null,
    val stornoOfBusinessPremiseIdSnapshot: String? = null,
    val stornoOfElectronicDeviceIdSnapshot: String? = null,
    val stornoOfClosedAt: Instant? = null,
    val fiscalStatus: String = "PENDING",
    val fiscalError: String? = null,
    val customerSnapshot: ReceiptCustomerSnapshot? = null,
    val backofficeSyncStatus: String = "PENDING",
    val backofficeSyncError: String? = null,
)
