/*
 * Reads closed orders through the DAO, builds each row into a ClosedOrder and, for receipt lists,
 * a ReceiptSummary with its copy count, and records backoffice sync outcomes. Rows for which
 * buildClosedOrder returns null are dropped, so lists can be shorter than the limit or row count.
 */
package si.fenrelor.next.core.database

import si.fenrelor.next.core.database.dao.PosDao
import si.fenrelor.next.core.database.entity.OrderEntity
import si.fenrelor.next.core.model.ClosedOrder
import si.fenrelor.next.core.model.ReceiptSummary
import java.time.LocalDate
import java.time.ZoneId

class PosRepository internal constructor(private val dao: PosDao) {

    /**
     * The limit caps the rows fetched, not the orders returned, since rows that fail to build are
     * skipped afterwards.
     */
    suspend fun getOrdersReadyForBackofficeSync(limit: Int = 25): List<ClosedOrder> {
        return dao.getOrdersReadyForBackofficeSync(limit)
            .mapNotNull { buildClosedOrder(it) }
    }

    suspend fun countOrdersReadyForBackofficeSync(): Int {
        return dao.countOrdersReadyForBackofficeSync()
    }

    /**
     * The sync time comes from the device clock at the moment of the call, in epoch milliseconds.
     */
    suspend fun markBackofficeSyncSuccess(orderId: Long) {
        dao.updateBackofficeSyncSuccess(
            orderId = orderId,
            syncedAtEpochMillis = System.currentTimeMillis()
        )
    }

    /**
     * A null errorMessage is passed to the DAO unchanged.
     */
    suspend fun markBackofficeSyncFailure(orderId: Long, errorMessage: String?) {
        dao.updateBackofficeSyncFailure(
            orderId = orderId,
            errorMessage = errorMessage
        )
    }

    /**
     * Null means either that no row has this id or that the row could not be built into an order.
     */
    suspend fun getClosedOrder(orderId: Long): ClosedOrder? {
        val order = dao.getOrderById(orderId) ?: return null
        return buildClosedOrder(order)
    }

    suspend fun getRecentReceipts(limit: Int = 30): List<si.fenrelor.next.core.model.ReceiptSummary> {
        val orders = dao.getRecentClosedOrders(limit)
        // Copy counts are loaded in one batch for all fetched ids; an order missing from the map
        // gets a count of zero.
        val receiptCopyCountMap = loadReceiptCopyCountMap(orders.map { it.id })

        return orders.mapNotNull { entity ->
            buildClosedOrder(entity)?.let { order ->
                order.toReceiptSummary(
                    receiptCopyCount = receiptCopyCountMap[order.id] ?: 0
                )
            }
        }
    }

    suspend fun getFilteredReceipts(
        invoiceNumber: Int?,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): List<si.fenrelor.next.core.model.ReceiptSummary> {
        val zoneId = ZoneId.of("Europe/Ljubljana")
        // A null date leaves its bound null. Local midnights come from Europe/Ljubljana, so when
        // fromDate equals toDate the range is that local day, from midnight up to but excluding
        // the next midnight, which can be 23 or 25 hours later around daylight-saving changes.
        val fromEpochMillis = fromDate?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()
        // Exclusive upper bound: start of the day after toDate
        val toEpochMillis = toDate?.plusDays(1)?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()

        val orders = dao.getFilteredClosedOrders(
            invoiceNumber = invoiceNumber,
            fromEpochMillis = fromEpochMillis,
            toEpochMillisExclusive = toEpochMillis
        )
        val receiptCopyCountMap = loadReceiptCopyCountMap(orders.map { it.id })

        return orders.mapNotNull { entity ->
            buildClosedOrder(entity)?.let { order ->
                order.toReceiptSummary(
                    receiptCopyCount = receiptCopyCountMap[order.id] ?: 0
                )
            }
        }
    }

    suspend fun getFilteredClosedOrders(
        invoiceNumber: Int?,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ): List<ClosedOrder> {
        val zoneId = ZoneId.of("Europe/Ljubljana")
        val fromEpochMillis = fromDate?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()
        // Exclusive upper bound: start of the day after toDate
        val toEpochMillis = toDate?.plusDays(1)?.atStartOfDay(zoneId)?.toInstant()?.toEpochMilli()

        // Uses the same bounds as getFilteredReceipts, but returns full orders without copy
        // counts.
        return dao.getFilteredClosedOrders(
            invoiceNumber = invoiceNumber,
            fromEpochMillis = fromEpochMillis,
            toEpochMillisExclusive = toEpochMillis
        ).mapNotNull { entity ->
            buildClosedOrder(entity)
        }
    }

}
