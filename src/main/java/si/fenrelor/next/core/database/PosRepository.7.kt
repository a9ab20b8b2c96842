/*
 * Persists card-terminal and printer settings and each cashier's draft order through PosDao,
 * converting between stored entities and domain draft lines. Decimal fields are stored as plain
 * strings and parsed back with toBigDecimal. loadDraft rebuilds lines from the user's open order.
 * replaceDraft rewrites that order's items wholesale: it creates the order on the first non-empty
 * save and deletes it once the draft is emptied.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.database.entity.OrderItemEntity
import si.fenrelor.next.core.database.entity.PrinterSettingsEntity
import si.fenrelor.next.core.model.OrderLineDraft
import si.fenrelor.next.core.model.PosUser

class PosRepository(
    private val dao: PosDao
) {
    suspend fun saveCardTerminalSettings(
        cardTerminalEnabled: Boolean,
        cardTerminalUseIntent: Boolean,
        cardTerminalAppPackage: String?,
        cardTerminalIpAddress: String?,
        cardTerminalPort: Int,
        cardTerminalUsername: String,
        cardTerminalPassword: String,
        cardTerminalPoiId: String?
    ) {
        // Card settings live in the business settings row, so the stored row is copied to keep its
        // other fields. When no row exists yet, the defaults are used as the base.
        val settings = dao.getBusinessSettings() ?: defaultBusinessSettingsEntity()
        dao.insertBusinessSettings(
            settings.copy(
                cardTerminalEnabled = cardTerminalEnabled,
                cardTerminalUseIntent = cardTerminalUseIntent,
                cardTerminalAppPackage = cardTerminalAppPackage.normalizeNullable(),
                cardTerminalIpAddress = cardTerminalIpAddress.normalizeNullable(),
                cardTerminalPort = cardTerminalPort,
                cardTerminalUsername = cardTerminalUsername.trim(),
                cardTerminalPassword = cardTerminalPassword.trim(),
                cardTerminalPoiId = cardTerminalPoiId.normalizeNullable()
            )
        )
    }

    /**
     * A new PrinterSettingsEntity is built on every call, so any field not passed here takes the
     * entity's default rather than its previously stored value.
     */
    suspend fun savePrinterSettings(
        printerMode: String,
        printerName: String,
        printerAddress: String?,
        printerPort: Int,
        lineWidth: Int,
        autoPrintEnabled: Boolean
    ) {
        dao.insertPrinterSettings(
            PrinterSettingsEntity(
                printerMode = printerMode.trim(),
                printerName = printerName.trim(),
                printerAddress = printerAddress.normalizeNullable(),
                printerPort = printerPort,
                lineWidth = lineWidth,
                autoPrintEnabled = autoPrintEnabled
            )
        )
    }

    suspend fun loadDraft(userId: Long): List<OrderLineDraft> {
        val order = dao.getOpenOrderForUser(userId) ?: return emptyList()
        // Tax rates are loaded once and keyed by id, so each line's lookup is a map access instead
        // of a query.
        val taxMap = dao.getTaxRates().associateBy { it.id }
        // Items are still fetched one query per line by getItemById below.
        val orderItems = dao.getOrderItems(order.id)

        // Lines whose item or tax rate no longer exists are skipped.
        return orderItems.mapNotNull { orderItem ->
            val itemEntity = dao.getItemById(orderItem.itemId) ?: return@mapNotNull null
            val tax = taxMap[itemEntity.taxRateId] ?: return@mapNotNull null
            OrderLineDraft(
                id = orderItem.id,
                item = itemEntity.toDomain(tax),
                quantity = orderItem.quantity,
                customPrice = orderItem.customPrice.toBigDecimal(),
                discountPercent = orderItem.discountPercent.toBigDecimal(),
                note = orderItem.note
            )
        }
    }

    suspend fun replaceDraft(user: PosUser, lines: List<OrderLineDraft>, customerId: Long? = null) {
        val existingOrder = dao.getOpenOrderForUser(user.id)
        // With no lines and no open order there is nothing to clear, so the method returns. With
        // lines, the open order is reused, or a new DRAFT order with subtotal "0.00" is inserted
        // and its returned id is used.
        val orderId = if (lines.isEmpty()) {
            existingOrder?.id ?: return
        } else {
            existingOrder?.id ?: dao.insertOrder(
                OrderEntity(
                    cashierId = user.id,
                    createdAt = System.currentTimeMillis(),
                    subtotal = "0.00",
                    status = "DRAFT",
                    paymentStatus = "DRAFT"
                )
            )
        }

        // Payments and items are removed before reinsertion, so the stored draft always mirrors
        // lines exactly rather than merging with them.
        dao.deletePaymentsByOrderId(orderId)
        dao.deleteOrderItemsByOrderId(orderId)
        // An empty draft removes the open order entirely.
        if (lines.isEmpty()) {
            // Reaching this point with no lines means the early return above found an existing
            // order, so its id is present here.
            existingOrder?.id?.let { dao.deleteOrderById(it) }
            return
        }

        dao.insertOrderItems(
            lines.map { line ->
                OrderItemEntity(
                    orderId = orderId,
                    itemId = line.item.id,
                    quantity = line.quantity,
                    customPrice = line.customPrice.toPlainString(),
                    discountPercent = line.discountPercent.toPlainString(),
                    note = line.note
                )
            }
        )
        // The customer is written on every save, so calling without customerId passes null.
        dao.setDraftCustomer(orderId, customerId)
    }
}
