/*
 * Immutable summary of one closed receipt, holding its bill number, amount, closing time, storno
 * link, fiscal status and printed copy count.
 */
package si.fenrelor.next.core.model

import java.math.BigDecimal
import java.time.Instant

/**
 * Status fields are plain strings, and only backofficeSyncStatus has a default, "PENDING", so
 * callers may omit it.
 */
data class ReceiptSummary(
    val id: Long,
    val billNumber: Int,
    val businessPremiseIdSnapshot: String,
    val electronicDeviceIdSnapshot: String,
    val cashierName: String,
    val paymentMethodLabel: String,
    val amount: BigDecimal,
    val closedAt: Instant,
    val isStorno: Boolean,
    val stornoOfBillNumber: Int?,
    val fiscalStatus: String,
    val fiscalError: String?,
    val printedCopyCount: Int,
    val backofficeSyncStatus: String = "PENDING",
)
