/*
 * Rebuilds a closed order for display or printing from the database through the DAO. A decoded
 * receipt snapshot, when one is stored, supplies the cashier, lines, payments, totals, seller and
 * customer. Otherwise each of these is looked up live and the totals are recomputed. The order
 * row's own snapshot fields are then preferred over current cashier and business settings.
 */
package si.fenrelor.next.core.database

import java.math.BigDecimal
import java.time.Instant
import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.OrderDraft
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.OrderMath
import si.fenrelor.next.core.model.OrderPayment

class PosRepository(private val dao: PosDao) {
    // Assembles a closed order from its stored entity, preferring the receipt snapshot
    // over live lookups of the cashier, lines, payments and totals.
    private suspend fun buildClosedOrder(order: OrderEntity): ClosedOrder? {
        // Orders without a close time are still open and yield null, as do orders whose cashier
        // comes neither from the snapshot nor from a stored user.
        val closedAtEpochMillis = order.closedAtEpochMillis ?: return null
        val receiptSnapshot = order.receiptSnapshotJson?.let { ReceiptSnapshotCodec.decode(it) }
        val cashier = receiptSnapshot?.cashier ?: dao.getUserById(order.userId)?.toDomain() ?: return null
        // Tax rates are loaded only when the live line lookup will run, once per call and keyed by
        // id, so no line needs its own query.
        val taxRatesById = if (receiptSnapshot == null) dao.getTaxRates().associateBy { it.id } else emptyMap()
        val lines = receiptSnapshot?.lines ?: dao.getOrderItems(order.id).mapNotNull { orderItem ->
            val item = dao.getItemById(orderItem.itemId)
            val taxRate = item?.let { taxRatesById[it.taxRateId] }
            // Lines whose item or tax rate no longer resolves are dropped silently. When there is
            // no snapshot, the totals below then cover only the remaining lines.
            if (item == null || taxRate == null) return@mapNotNull null
            OrderLineDraft(
                id = orderItem.id,
                item = item.toDomain(taxRate),
                quantity = orderItem.quantity,
                customPrice = BigDecimal(orderItem.customPrice),
                discountPercent = BigDecimal(orderItem.discountPercent),
                note = orderItem.note,
            )
        }
        // A payment whose code matches no stored method still appears, with a fallback method
        // built from that code.
        val payments = receiptSnapshot?.payments ?: dao.getPaymentsByOrderId(order.id).map { payment ->
            OrderPayment(
                method = dao.getPaymentMethodByCode(payment.paymentType)?.toDomain()
                    ?: fallbackPaymentMethod(payment.paymentType),
                amount = BigDecimal(payment.amount),
            )
        }
        // The first payment's method becomes the order's single method. With no payments, a
        // fallback for a fixed code is used.
        val paymentMethod = payments.firstOrNull()?.method ?: fallbackPaymentMethod("NEZNANO")
        val totals = receiptSnapshot?.totals ?: OrderMath.totals(OrderDraft(cashier = cashier, lines = lines))
        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        val original = order.stornoOfOrderId?.let { dao.getOrderById(it) }
        // A missing bill number becomes 0. Blank name, premise and device snapshots fall back to
        // the current cashier and settings. For a storno whose original row is gone, isStorno
        // stays true while the original's bill number, ids and close time are null.
        return ClosedOrder(
            id = order.id,
            billNumber = order.billNumber ?: 0,
            cashier = cashier,
            cashierNameSnapshot = order.cashierNameSnapshot.ifBlank { cashier.displayName },
            cashierTaxNumberSnapshot = order.cashierTaxNumberSnapshot ?: cashier.taxIdentificationNumber,
            cashierCodeSnapshot = order.cashierCodeSnapshot ?: cashier.code,
            businessPremiseIdSnapshot = order.businessPremiseIdSnapshot.ifBlank { settings.businessPremiseId },
            electronicDeviceIdSnapshot = order.electronicDeviceIdSnapshot.ifBlank { settings.electronicDeviceId },
            paymentMethod = paymentMethod,
            payments = payments,
            lines = lines,
            totals = totals,
            closedAt = Instant.ofEpochMilli(closedAtEpochMillis),
            seller = receiptSnapshot?.seller,
            lineWidth = receiptSnapshot?.lineWidth,
            cashReceived = order.cashReceivedAmount?.let { BigDecimal(it) },
            changeGiven = order.changeAmount?.let { BigDecimal(it) },
            uniqueInvoiceId = order.uniqueInvoiceId,
            protectiveId = order.protectiveId,
            protectiveIdCode = order.protectiveIdCode,
            isStorno = order.stornoOfOrderId != null,
            stornoOfOrderId = order.stornoOfOrderId,
            stornoOfBillNumber = original?.billNumber,
            stornoOfBusinessPremiseIdSnapshot = original?.businessPremiseIdSnapshot?.ifBlank { settings.businessPremiseId },
            stornoOfElectronicDeviceIdSnapshot = original?.electronicDeviceIdSnapshot?.ifBlank { settings.electronicDeviceId },
            stornoOfClosedAt = original?.closedAtEpochMillis?.let(Instant::ofEpochMilli),
            fiscalStatus = order.fiscalStatus,
            fiscalStatusMessage = order.fiscalError,
            customer = receiptSnapshot?.customer,
            backofficeSyncStatus = order.backofficeSyncStatus,
            backofficeSyncError = order.backofficeSyncError,
        )
    }

}
