/*
 * Creates storno (reversal) receipts and tracks the fiscalization state of stored orders through
 * PosDao. stornoReceipt loads a closed order and rejects a reversal of a storno or a second storno
 * for the same order. It then builds a mirrored ClosedOrder with negated lines and payments and
 * stores it as a new order row. That row starts with pending fiscal and sync status. Fiscal
 * outcomes are later written back by markFiscalizationSuccess or markFiscalizationRetry, and
 * getOrdersReadyForFiscalRetry picks up the rows whose retry time has come.
 */
package si.fenrelor.next.core.database

import java.time.Instant
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment

class PosRepository(
    private val dao: PosDao
) {
    companion object {
        /**
         * An order whose attempt count reaches this limit is marked FAILED instead of RETRY.
         */
        private const val maxFiscalAttempts = 5
    }


    /**
     * Returns the stored storno with its new row id. Throws IllegalStateException when the source
     * order cannot be loaded, is itself a storno, or already has a storno.
     */
    suspend fun stornoReceipt(orderId: Long): ClosedOrder {
        val sourceOrder = getClosedOrder(orderId)
            ?: throw IllegalStateException("Racuna ni bilo mogoce naloziti.")
        if (sourceOrder.isStorno) {
            throw IllegalStateException("Storno racuna ni mogoce ponovno stornirati.")
        }
        // This count check keeps at most one storno per original order.
        if (dao.countStornoForOrder(orderId) > 0) {
            throw IllegalStateException("Za ta racun storno ze obstaja.")
        }

        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        // Storno lines are new lines with the original quantities negated.
        val reversedLines = sourceOrder.lines.map { line ->
            line.copy(id = 0L, quantity = -line.quantity)
        }
        val totals = OrderMath.totals(
            OrderDraft(
                cashier = sourceOrder.cashier,
                lines = reversedLines
            )
        )
        // The bill number continues from whichever is higher, the configured start or the last
        // closed bill. For example, a start of 100 with last bill 42 gives 101, and a start of 0
        // with no bills gives 1.
        val nextBillNumber = maxOf(
            settings.invoiceCounterStart,
            dao.getLastClosedBillNumber() ?: 0
        ) + 1
        val stornoTimestamp = System.currentTimeMillis()
        // An order with no recorded payments gets one payment built from its payment method and
        // full total. This keeps the payments list non-empty, so payments.first() below always has
        // an element.
        val sourcePayments = sourceOrder.payments.ifEmpty {
            listOf(
                OrderPayment(
                    method = sourceOrder.paymentMethod,
                    amount = sourceOrder.totals.total
                )
            )
        }
        // Each payment is negated, so a 12.50 payment becomes -12.50.
        val payments = sourcePayments.map { payment ->
            payment.copy(amount = scaleMoney(payment.amount.negate()))
        }
        val stornoOrder = ClosedOrder(
            id = 0,
            orderNumber = nextBillNumber,
            cashier = sourceOrder.cashier,
            cashierNameSnapshot = sourceOrder.cashierNameSnapshot,
            cashierTaxNumberSnapshot = sourceOrder.cashierTaxNumberSnapshot,
            cashierCodeSnapshot = sourceOrder.cashierCodeSnapshot,
            businessPremiseId = settings.businessPremiseId.trim(),
            electronicDeviceId = settings.electronicDeviceId.trim(),
            paymentMethod = payments.first().method,
            payments = payments,
            lines = reversedLines,
            totals = totals,
            createdAt = Instant.ofEpochMilli(stornoTimestamp),
            sellerSnapshot = sourceOrder.sellerSnapshot ?: settings.toReceiptSellerSnapshot(),
            receiptLineWidthSnapshot = sourceOrder.receiptLineWidthSnapshot
                ?: (dao.getPrinterSettings() ?: defaultPrinterSettingsEntity()).lineWidth,
            isStorno = true,
            storedOriginalOrderId = sourceOrder.id,
            originalBillNumber = sourceOrder.billNumber,
            originalBusinessPremiseId = sourceOrder.businessPremiseIdSnapshot,
            originalElectronicDeviceId = sourceOrder.electronicDeviceIdSnapshot,
            originalIssuedAt = sourceOrder.closedAt,
            originalFiscalStatus = "PENDING",
            customerSnapshot = sourceOrder.customerSnapshot
        )

        // The full storno, totals included, travels in the snapshot JSON, while totalAmount is
        // stored as the literal "0.00". The fiscal attempt count starts at zero.
        val entity = OrderEntity(
            cashierId = sourceOrder.cashier.id,
            cashierNameSnapshot = sourceOrder.cashierNameSnapshot,
            cashierTaxNumberSnapshot = sourceOrder.cashierTaxNumberSnapshot,
            cashierCodeSnapshot = sourceOrder.cashierCodeSnapshot,
            businessPremiseId = settings.businessPremiseId.trim(),
            electronicDeviceId = settings.electronicDeviceId.trim(),
            createdAt = stornoTimestamp,
            closedAt = stornoTimestamp,
            billNumber = nextBillNumber,
            totalAmount = "0.00",
            closedOrderSnapshotJson = ReceiptSnapshotCodec.encode(stornoOrder),
            originalOrderId = sourceOrder.id,
            fiscalStatus = "PENDING",
            fiscalAttemptCount = 0,
            syncStatus = "PENDING"
        )

        // stornoOrder was built with id 0, so the id returned by the insert is copied into the
        // result.
        val stornoId = dao.insertOrder(entity)
        return stornoOrder.copy(id = stornoId)

    }

    suspend fun saveFiscalization(orderId: Long, uniqueInvoiceId: String, protectiveId: String, protectiveIdCode: String) {
        markFiscalizationSuccess(orderId, uniqueInvoiceId, protectiveId, protectiveIdCode)
    }

    suspend fun markFiscalizationSuccess(orderId: Long, uniqueInvoiceId: String, protectiveId: String, protectiveIdCode: String) {
        dao.updateFiscalizationSuccess(
            orderId = orderId,
            uniqueInvoiceId = uniqueInvoiceId,
            protectiveId = protectiveId,
            protectiveIdCode = protectiveIdCode,
            fiscalizedAt = System.currentTimeMillis()
        )
    }

    /**
     * protectiveIdCode defaults to protectiveId, and a null keeps the stored value. A missing
     * order returns without any change. Example: a stored count of 3 gives attempt 4 and RETRY,
     * while a count of 4 gives attempt 5 and FAILED. The next retry time is now plus
     * retryDelayMillis for that attempt.
     */
    suspend fun markFiscalizationRetry(orderId: Long, errorMessage: String, protectiveId: String? = null, protectiveIdCode: String? = protectiveId) {
        val entity = dao.getOrderById(orderId) ?: return
        val nextAttempt = entity.fiscalAttemptCount + 1
        val delayMillis = retryDelayMillis(nextAttempt)
        val nextStatus = if (nextAttempt >= maxFiscalAttempts) "FAILED" else "RETRY"
        val now = System.currentTimeMillis()
        dao.updateFiscalRetryState(
            orderId = orderId,
            protectiveId = protectiveId ?: entity.protectiveId,
            protectiveIdCode = protectiveIdCode ?: entity.protectiveIdCode,
            fiscalStatus = nextStatus,
            fiscalErrorMessage = errorMessage,
            fiscalAttemptCount = nextAttempt,
            fiscalLastAttemptAt = now,
            fiscalNextRetryAt = now + delayMillis
        )
    }



    /**
     * Rows for which buildClosedOrder returns null are dropped, so the list can be shorter than
     * limit.
     */
    suspend fun getOrdersReadyForFiscalRetry(limit: Int = 10, nowEpochMillis: Long = System.currentTimeMillis()): List<ClosedOrder> {
        return dao.getOrdersReadyForFiscalRetry(nowEpochMillis, limit)
            .mapNotNull { buildClosedOrder(it) }
    }

}
