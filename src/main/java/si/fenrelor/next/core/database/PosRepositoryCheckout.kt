package si.fenrelor.next.core.database

import java.math.BigDecimal

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.BusinessSettingsEntity
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.PosUser

/** Closes the order, then deletes its item and payment rows. */
internal suspend fun PosRepository.checkoutWrites(
    orderEntity: OrderEntity,
    closedAt: Long,
    billNumber: Int,
    user: PosUser,
    settings: BusinessSettingsEntity,
    normalizedReceivedCash: BigDecimal?,
    changeAmount: BigDecimal?,
    closedOrder: ClosedOrder,
) {
    // Amounts are stored with toPlainString, so a value like 1E+1 is written as "10", never in
    // exponent form. The receipt itself is kept as the snapshot JSON.
    dao.closeOrder(
        orderId = orderEntity.id,
        closedAt = closedAt,
        billNumber = billNumber,
        operatorDisplayName = user.displayName,
        operatorTaxId = user.taxIdentificationNumber.normalizeNullable(),
        operatorCode = user.code.normalizeNullable(),
        businessPremiseId = settings.businessPremiseId.trim(),
        electronicDeviceId = settings.electronicDeviceId.trim(),
        receivedCash = normalizedReceivedCash?.toPlainString(),
        changeAmount = changeAmount?.toPlainString(),
        snapshotPayloadJson = ReceiptSnapshotCodec.encode(closedOrder),
    )
    // These deletes run only after closeOrder returns; if it throws, the item and payment rows
    // stay.
    dao.deleteOrderItemsByOrderId(orderEntity.id)
    dao.deletePaymentsByOrderId(orderEntity.id)
}
